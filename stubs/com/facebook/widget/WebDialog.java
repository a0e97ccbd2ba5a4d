// Stand-in for the Facebook SDK's WebDialog (the Facebook SDK is not available here). The dialog
// pages come from Facebook's servers, which are not reachable, so show() completes with an error.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {
        private final String action;
        private OnCompleteListener listener;

        Builder(String action) {
            this.action = action;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(action, listener);
        }
    }

    public static class FeedDialogBuilder extends Builder {
        /**
         * Context, session and parameters are ignored here; the SDK builds its dialog from them.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super("feed");
        }
    }

    public static class RequestsDialogBuilder extends Builder {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super("apprequests");
        }
    }

    private final String action;
    private final OnCompleteListener listener;

    WebDialog(String action, OnCompleteListener listener) {
        this.action = action;
        this.listener = listener;
    }

    public void show() {
        // The listener runs at once inside show(), not later when a dialog closes as in the SDK.
        if (listener != null) {
            listener.onComplete(null, new FacebookException(action + " dialog: Facebook is not reachable"));
        }
    }
}
