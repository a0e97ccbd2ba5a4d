/*
 * Tests the Facebook calls the engine makes through SDLMain while Facebook is unreachable, reading
 * results from EngineLog. A stored access token makes start sign in; logout, or a login without a
 * token, reports FBDidSignIn 1. Dialogs, graph requests and reauth report their failures with the
 * caller's ids, and the custom fbid request is traced through Android logs. Each test first clears
 * the active session and the log, so a session or lines from an earlier test cannot leak in.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Facebook login, logout and the Facebook work the engine asks for (Facebook is not reachable). */
@RunWith(RobolectricTestRunner.class)
public class FBInterfaceTest {
    @Before
    public void setUp() {
        Session.setActiveSession(null);
        EngineLog.clear();
    }

    /**
     * The token goes into the SDLActivity preferences before start, so startup finds it.
     */
    private static void startWithStoredToken() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("SDLActivity", 0).edit()
                .putString("access_token", "token").commit();
        StartExample.start();
    }

    @Test
    public void storedTokenSignsInAndLogoutSignsOut() throws Exception {
        startWithStoredToken();
        assertTrue(EngineLog.has("FBDidSignIn 0"));
        assertEquals(1, SDLMain.jni_IsConnectedToFB());
        EngineLog.clear();
        SDLMain.jni_LogoutFromFB(1);
        // The sign-out report is posted to the main looper; idling it runs the report before the
        // log is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EngineLog.has("FBDidSignIn 1"));
        assertEquals(0, SDLMain.jni_IsConnectedToFB());
    }

    @Test
    public void loginWithoutTokenFails() throws Exception {
        StartExample.start();
        SDLMain.jni_LoginToFB(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EngineLog.has("FBDidSignIn 1"));
        assertEquals(0, SDLMain.jni_IsConnectedToFB());
    }

    @Test
    public void dialogsRequestsAndPermissionsReportFailure() throws Exception {
        startWithStoredToken();
        SDLMain.jni_FBMakeDialog("MakeDialog", "message=hi", 7);
        SDLMain.jni_FBMakeRequest("me", "fields=id", "GET", 8);
        SDLMain.jni_FBReauthWithPermission("publish_actions");
        shadowOf(Looper.getMainLooper()).idle();
        // The expected lines end with the caller's ids, 7 for the dialog and 8 for the request,
        // followed by 3 and 1 respectively.
        assertTrue(EngineLog.has("FBMakeRequestFinished Generic error 7 3"));
        assertTrue(EngineLog.lines().stream().anyMatch(
                l -> l.startsWith("FBMakeRequestFinished {FacebookRequestError") && l.endsWith(" 8 1")));
        assertTrue(EngineLog.has("FBReauthWithPermissionFinished publish_actions 1"));
        // The refusal ends the reauth: a later state change reports nothing more.
        SDLMain.jni_LogoutFromFB(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Counting the lines proves the logout's state change added no second reauth report.
        assertEquals(1, EngineLog.lines().stream().filter(l -> l.startsWith("FBReauthWithPermissionFinished")).count());
    }

    @Test
    public void customFbidAsksFacebookForMeWithAnAccountHelper() throws Exception {
        startWithStoredToken();
        // Debug logging is switched on only for this call and switched off in finally, since
        // logEnabled is a shared static array.
        IntLog.logEnabled[IntLog.LOG_D] = true;
        try {
            SDLMain.jni_getCustomFBID();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            IntLog.logEnabled[IntLog.LOG_D] = false;
        }
        // The FacebookRequest log line shows the me request was sent and failed.
        assertTrue(ShadowLog.getLogsForTag("FacebookRequest").stream()
                .anyMatch(l -> l.msg.equals("GET me: Facebook is not reachable")));
        // Only AccountHelper logs under "EM"; the stand-in ends the request in its error answer.
        assertTrue(ShadowLog.getLogsForTag("EM").stream().anyMatch(l -> l.msg.equals("onIOException")));
    }
}
