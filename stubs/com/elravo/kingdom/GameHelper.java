// Stand-in for the Google Play Games sign-in helper (GameHelper; the Play Games service is not
// reachable here). Sign-in uses the device's first Google account from the
// AccountManager and fails when there is none; once signed in, a later start signs in again
// without the user until signOut.
package com.elravo.kingdom;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.games.Games;

public class GameHelper {
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    public boolean mConnectOnStart = true;
    private final Activity mActivity;
    private final SharedPreferences mPrefs;
    private GameHelperListener mListener;
    private Games.Client mClient;
    private int mMaxAutoSignInAttempts = 3;
    private boolean mDebugLog;

    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
        mPrefs = activity.getSharedPreferences("GameHelper", Context.MODE_PRIVATE);
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public void setMaxAutoSignInAttempts(int max) {
        mMaxAutoSignInAttempts = max;
    }

    public void onStart(Activity activity) {
        if (mConnectOnStart) {
            connect(mPrefs.getBoolean("signed_in", false) || mMaxAutoSignInAttempts > 0);
        }
    }

    public void onStop() {
        mClient = null;
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Sign-in starts no activity here, so no result belongs to it.
    }

    public boolean isSignedIn() {
        return mClient != null;
    }

    public void beginUserInitiatedSignIn() {
        connect(true);
    }

    public void signOut() {
        mClient = null;
        mPrefs.edit().putBoolean("signed_in", false).commit();
    }

    public Games.Client getApiClient() {
        return mClient;
    }

    private void connect(boolean allowed) {
        Account[] accounts = AccountManager.get(mActivity).getAccountsByType("com.google");
        if (mDebugLog) {
            Log.d("GameHelper", "connect allowed=" + allowed + " accounts=" + accounts.length);
        }
        if (allowed && accounts.length > 0) {
            mClient = new Games.Client(mActivity, accounts[0].name);
            mPrefs.edit().putBoolean("signed_in", true).commit();
            mListener.onSignInSucceeded();
        } else {
            mListener.onSignInFailed();
        }
    }
}
