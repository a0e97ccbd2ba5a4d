// Stand-in for the Facebook SDK's Session (the Facebook SDK is not available here). The session
// state lives here and each change reaches the session's StatusCallbacks on the main thread. An
// access token (given to open, or cached in the app's preferences by an earlier open) opens the
// session; a login or a new permission needs Facebook's servers, which are not reachable, so it
// fails with an exception.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        StatusCallback callback;

        /**
         * The activity, audience and permissions given to an OpenRequest are all dropped in this
         * stub, and only the callback is kept; the SDK's OpenRequest keeps them for its login.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    private static final String SAVE_KEY = "com.facebook.Session";
    private static Session activeSession;

    private final SharedPreferences cache;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state;
    private AccessToken token;

    public Session(Context context) {
        cache = context.getApplicationContext().getSharedPreferences(SAVE_KEY, Context.MODE_PRIVATE);
        String cached = cache.getString("token", null);
        if (cached != null) {
            token = new AccessToken(cached, split(cache.getString("permissions", "")));
        }
        state = token != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static List<String> split(String joined) {
        return new ArrayList<String>(Arrays.asList(TextUtils.split(joined, ",")));
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback) {
        Session session = new Session(activity);
        if (!allowLoginUI && session.state != SessionState.CREATED_TOKEN_LOADED) {
            return null;
        }
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public static Session restoreSession(Context context, Object cachingStrategy,
            StatusCallback callback, Bundle bundle) {
        Bundle saved = bundle.getBundle(SAVE_KEY);
        if (saved == null) {
            return null;
        }
        Session session = new Session(context);
        session.state = SessionState.valueOf(saved.getString("state"));
        String token = saved.getString("token");
        session.token = token == null ? null : new AccessToken(token, saved.getStringArrayList("permissions"));
        session.addCallback(callback);
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session == null) {
            return;
        }
        Bundle saved = new Bundle();
        saved.putString("state", session.state.name());
        if (session.token != null) {
            saved.putString("token", session.token.token);
            saved.putStringArrayList("permissions", new ArrayList<String>(session.token.permissions));
        }
        bundle.putBundle(SAVE_KEY, saved);
    }

    private void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    private void setState(final SessionState newState, final Exception exception) {
        state = newState;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            post(new Runnable() {
                public void run() {
                    callback.call(Session.this, newState, exception);
                }
            });
        }
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public List<String> getPermissions() {
        return token != null ? token.permissions : new ArrayList<String>();
    }

    public void open(AccessToken accessToken, StatusCallback callback) {
        addCallback(callback);
        token = accessToken;
        cache.edit().putString("token", token.token)
                .putString("permissions", TextUtils.join(",", token.permissions)).commit();
        setState(SessionState.OPENED, null);
    }

    public void openForRead(OpenRequest request) {
        addCallback(request.callback);
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Login failed: Facebook is not reachable"));
        }
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        // The state and token stay as they were, and the callbacks get the current state again
        // with the exception, where the SDK would ask the user to grant the permissions.
        setState(state, new FacebookException("New permissions " + request.permissions + " not granted: Facebook is not reachable"));
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // No login activity is started here, so no result belongs to the session.
        return false;
    }

    public void close() {
        if (!isClosed()) {
            setState(SessionState.CLOSED, null);
        }
    }

    public void closeAndClearTokenInformation() {
        cache.edit().clear().commit();
        token = null;
        close();
    }
}
