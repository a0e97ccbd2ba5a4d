/*
 * Tests SDLActivity and the SDLMain bridge over Robolectric. The areas covered are startup order,
 * pause, touch, text input, ToS pages, the log file, URL parsing, settings, language,
 * notifications, Twitter login, coupons, restart and the offer windows. EngineLog records each
 * call that reaches the engine, and setUp clears it, so each test sees only its own lines. Tests
 * that build the activity through Robolectric end by setting SDLMain.mVideoEnded and
 * mSurfaceCreated to true, the pair that pauseAndResume sets before joining the SDL thread.
 * awaitEngine and idle are the waiting helpers.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import com.elravo.kingdom.seventeenbullets.MoregamesWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

@RunWith(RobolectricTestRunner.class)
public class SDLActivityTest {

    @Before
    public void setUp() {
        EngineLog.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the engine stand-in to be told this line. */
    static void awaitEngine(String line) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, and lists all engine lines in the
        // failure message.
        for (int i = 0; i < 500 && !EngineLog.has(line); i++)
            Thread.sleep(10);
        assertTrue("engine was told " + line + ": " + EngineLog.lines(), EngineLog.has(line));
    }

    @Test
    public void startReachesNativeInitAfterTheSplashIsTapped() throws Exception {
        SDLActivity activity = Robolectric.buildActivity(SDLActivity.class).setup().get();
        // Tapping the splash surface starts the next step. The loop below idles the main looper
        // until the game surface is made.
        activity.findViewById(R.id.SurfaceView).performClick();
        for (int i = 0; i < 500 && SDLActivity.mSurface == null; i++) {
            Thread.sleep(10);
            idle();
        }
        StartExample.surfaceCreated(SDLActivity.mSurface);
        // The join is limited to 5 s, so a thread that does not end fails the checks below instead
        // of hanging the test.
        activity.mSDLThread.join(5000);

        assertEquals(SDLActivity.mSurface, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // registerEnv must be logged before nativeInit.
        assertTrue(EngineLog.lines().indexOf("registerEnv") < EngineLog.lines().indexOf("nativeInit"));
        assertTrue(EngineLog.has("mcSetFlags 789 1"));
        assertTrue(EngineLog.has("nativeExit 0"));
    }

    @Test
    public void pauseAndResumeReachTheEngineOnceItRuns() throws Exception {
        ActivityController<SDLActivity> controller = Robolectric.buildActivity(SDLActivity.class).setup();
        awaitEngine("registerEnv");
        controller.pause();
        // Pause and resume reach the engine as mcPauseEvent 1 and 0 once the engine has
        // registered.
        assertTrue(EngineLog.has("mcPauseEvent 1"));
        controller.resume();
        assertTrue(EngineLog.has("mcPauseEvent 0"));
        SDLMain.mVideoEnded = true;
        SDLMain.mSurfaceCreated = true;
        controller.get().mSDLThread.join(5000);
    }

    @Test
    public void twoPointerTouchReportsDownForTheNewPointerAndMoveForTheOther() throws Exception {
        StartExample.start();
        EngineLog.clear();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 * (i + 1);
            coords[i].y = 20 * (i + 1);
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        // A pointer-down for index 1. The new pointer 1 at (20,40) is reported with action 0, and
        // pointer 0 at (10,20) is reported with action 2, pressure 1 and its id as the last field.
        int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        SDLActivity.mSurface.onTouch(SDLActivity.mSurface,
                MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));

        assertTrue(EngineLog.has("onNativeTouch 2 10 20 1 0"));
        assertTrue(EngineLog.has("onNativeTouch 0 20 40 1 1"));
        assertTrue(EngineLog.has("mcNativeTouch 0 20 40 1 1"));
    }

    @Test
    public void textInputOkHandsTheTextToTheEngine() throws Exception {
        StartExample.start();
        SDLMain.textInputRequest("Old town");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The input dialog's view is an EditText that starts with the text the engine passed.
        EditText edit = (EditText) shadowOf(dialog).getView();
        assertEquals("Old town", edit.getText().toString());
        edit.setText("New town");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(EngineLog.has("mcOnTextInput New town"));
    }

    @Test
    public void tosCommandShowsThePageOfTheLanguage() throws Exception {
        StartExample.start();
        // Index 0 loads tos_<lang>.html from the assets, and index 1 sets mToSPPUrl to
        // pp_<lang>.html. Opening the asset fails if the page is missing.
        SDLMain.jni_ShowToSPP("en", "", 0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/tos_en.html", shadowOf(page).getLastLoadedUrl());
        SDLActivity.manager.open("tos_en.html").close();

        SDLMain.jni_ShowToSPP("en", "", 1);
        idle();
        assertEquals("file:///android_asset/pp_en.html", SDLActivity.mToSPPUrl);
    }

    @Test
    public void engineLogStringsAreAppendedToTheLogFile() throws Exception {
        SDLActivity activity = StartExample.start();
        SDLMain.logString("a");
        SDLMain.logString("b");
        // Strings are appended to log.txt with no separator, so "a" then "b" gives "ab".
        assertEquals("ab", new String(Files.readAllBytes(new File(activity.getFilesDir(), "log.txt").toPath())));
    }

    @Test
    public void urlParamsAreDecoded() {
        // A key with an empty value or no "=" at all maps to "". Values are percent-decoded after
        // the split on "&", so "%26" becomes "&" inside d and the map keeps 4 entries.
        Bundle bundle = SDLActivity.GetBundleFromURL("to=12&message=Hello%20there&empty=&flag");
        assertEquals("12", bundle.getString("to"));
        assertEquals("Hello there", bundle.getString("message"));
        assertEquals("", bundle.getString("empty"));
        assertEquals("", bundle.getString("flag"));
        assertEquals(4, SDLActivity.GetMapFromURL("a=1&b=2&c=3&d=%26").size());
        assertEquals("&", SDLActivity.GetMapFromURL("a=1&b=2&c=3&d=%26").get("d"));
    }

    @Test
    public void settingsRoundTripAndFallBackToTheDefault() throws Exception {
        StartExample.start();
        SDLMain.SetSetting_Int("offer_type", "", 3);
        SDLMain.SetSetting_String("MC_guid", "MyCountry_guid", "g-42");
        SDLMain.SetSetting_Bool("music", "MyCountry_flags", true);
        assertEquals(3, SDLMain.GetSetting_Int("offer_type", "", 1));
        assertEquals("g-42", SDLActivity.mSingleton.getGUID());
        assertTrue(SDLMain.GetSetting_Bool("music", "MyCountry_flags", false));
        // Only music=true is listed, although offer_type was also set with an empty file name.
        assertEquals("music=true", SDLMain.jni_getAllPrefsAsString(""));
        SDLMain.RemoveSetting("offer_type", "");
        // After removal, the default passed in is returned.
        assertEquals(1, SDLMain.GetSetting_Int("offer_type", "", 1));
        assertEquals("none", SDLMain.GetSetting_String("missing", "", "none"));
        // The whole long value, milliseconds included, survives SaveSettings and LoadSettings.
        Neighbours.lastSaveTime = 1700000000123L;
        Neighbours.SaveSettings();
        Neighbours.lastSaveTime = 0;
        Neighbours.LoadSettings();
        assertEquals(1700000000123L, Neighbours.lastSaveTime);
    }

    @Test
    public void germanDeviceIsOfferedGermanUnlessItIsDisabled() throws Exception {
        StartExample.start();
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            EngineLog.clear();
            SDLMain.GrabLanguage();
            assertTrue(EngineLog.has("mcSetAvailableLanguage 2"));

            // dis_lang2 lists language codes separated by "~". Because "de" is in "fr~de", German
            // is no longer offered.
            SDLMain.SetSetting_String("dis_lang2", "MyCountry_flags", "fr~de");
            EngineLog.clear();
            SDLMain.GrabLanguage();
            assertFalse(EngineLog.has("mcSetAvailableLanguage 2"));
        } finally {
            // The default locale is JVM-wide, so it is put back even when an assertion fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void pushNotificationIsPostedAfterItsDelayWhileTheGameIsAway() throws Exception {
        ActivityController<SDLActivity> controller = Robolectric.buildActivity(SDLActivity.class).setup();
        Robolectric.buildService(StatusBarNotifications.class).create().startCommand(0, 1);
        controller.pause();
        SDLMain.pushNotification("Your harvest is ready", 1);
        NotificationManager notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is not posted at once but only after the delay of 1. The loop allows up
        // to three seconds.
        assertEquals(0, shadowOf(notifications).size());
        for (int i = 0; i < 300 && shadowOf(notifications).size() == 0; i++)
            Thread.sleep(10);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Your harvest is ready", shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
        SDLMain.mVideoEnded = true;
        SDLMain.mSurfaceCreated = true;
    }

    @Test
    public void serverNoticeIsAskedForOnceAndPostedAtItsTime() throws Exception {
        ActivityController<SDLActivity> controller = Robolectric.buildActivity(SDLActivity.class).setup();
        SDLMain.SetSetting_String("MC_guid", "MyCountry_guid", "g-7");
        controller.pause();
        NotificationManager notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The server answer has three ";"-separated fields, and its middle field is a time two
        // seconds from now, in seconds.
        long at = System.currentTimeMillis() / 1000 + 2;
        // Debug logging is turned on so the "adding new push" lines can be counted. It is turned
        // off again in finally.
        IntLog.logEnabled[IntLog.LOG_D] = true;
        try (TestServer server = new TestServer("x;" + at + ";Castle siege tonight")) {
            Robolectric.buildService(StatusBarNotifications.class).create().startCommand(0, 1);
            SharedPreferences saved = controller.get().getSharedPreferences("StatusBar_Save", 0);
            for (int i = 0; i < 300 && saved.getString("server_notifText", "").isEmpty(); i++)
                Thread.sleep(10);
            // A second start within the check time asks nothing and reschedules the stored notice.
            Robolectric.buildService(StatusBarNotifications.class).create().startCommand(0, 2);
            for (int i = 0; i < 400 && shadowOf(notifications).size() == 0; i++)
                Thread.sleep(10);
            // The server is asked only once, by the first start, with the game's guid in the
            // query.
            assertEquals(Arrays.asList("GET notifications.example/notif.php?guid=g-7"), server.requests);
        } finally {
            IntLog.logEnabled[IntLog.LOG_D] = false;
        }
        assertTrue(System.currentTimeMillis() / 1000 >= at);
        assertEquals("Castle siege tonight", shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
        // The notice is scheduled twice, once per start, while the server is asked only once.
        assertEquals(2, ShadowLog.getLogsForTag("MC_dev").stream()
                .filter(l -> l.msg.startsWith("StatusBarNotifications: adding new push: Castle siege tonight")).count());
        SDLMain.mVideoEnded = true;
        SDLMain.mSurfaceCreated = true;
    }

    @Test
    public void twitterCallbackStoresTheAccessTokenAndTellsTheEngine() throws Exception {
        SDLActivity activity = StartExample.start();
        // The access-token URL points at the test host, so TestServer answers the token exchange.
        activity.mTwitter = new TwitterFactory(new ConfigurationBuilder()
                .setOAuthAccessTokenURL("http://auth.success.example/access_token").build()).getInstance();
        activity.mTwitter.setOAuthConsumer("key", "secret");
        activity.mReqToken = new RequestToken("request", "requestSecret");
        try (TestServer server = new TestServer("oauth_token=token1&oauth_token_secret=secret1")) {
            SDLActivity.TwitterLoginDialog dialog = activity.new TwitterLoginDialog(activity, "http://auth.success.example/authorize", 300, 200);
            dialog.show();
            WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            // Only the callback URL carrying oauth_verifier is taken over by the dialog. That
            // triggers a POST for the access token, which is stored in prefTwitter, and the engine
            // gets toggle state 1.
            assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://other.example/"));
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://auth.success.example/?oauth_verifier=v1"));
            awaitEngine("mcSetTwitterToggleState 1");
            assertTrue(server.requests.get(0).startsWith("POST auth.success.example/access_token"));
        }
        assertEquals("token1", activity.prefTwitter.getString("accessToken", null));
        assertEquals("secret1", activity.prefTwitter.getString("accessTokenSecret", null));
        idle();
        assertTrue(EngineLog.has("mcClosedPost"));
        assertEquals(1, SDLMain.jni_IsConnectedToTwitter());
    }

    @Test
    public void refusedTwitterLoginClosesTheDialogAndTheNextLoginAsksForANewToken() throws Exception {
        SDLActivity activity = StartExample.start();
        activity.mTwitter = new TwitterFactory(new ConfigurationBuilder()
                .setOAuthRequestTokenURL("http://auth.success.example/request_token").build()).getInstance();
        activity.mTwitter.setOAuthConsumer("key", "secret");
        activity.mReqToken = new RequestToken("request", "requestSecret");
        SDLActivity.TwitterLoginDialog dialog = activity.new TwitterLoginDialog(activity, "http://auth.success.example/authorize", 300, 200);
        dialog.show();
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // A denied callback is also taken over. It closes the dialog and tells the engine
        // mcClosedPost.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://auth.success.example/?denied=request"));
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(EngineLog.has("mcClosedPost"));

        try (TestServer server = new TestServer("oauth_token=request2&oauth_token_secret=secret2&oauth_callback_confirmed=true")) {
            // The next login asks the server for a new request token with one POST and replaces
            // mReqToken with request2.
            SDLMain.mcViralBridge(1, 1);
            idle();
            assertEquals(1, server.requests.size());
            assertTrue(server.requests.get(0).startsWith("POST auth.success.example/request_token"));
        }
        assertEquals("request2", activity.mReqToken.getToken());
    }

    @Test
    public void couponRequestGoesToTheGameServerAndItsAnswerToTheEngine() throws Exception {
        StartExample.start();
        try (TestServer server = new TestServer("COUPON")) {
            SDLMain.couponGetRequest(1, 2, 3, 4, 5, 6);
            // fetchFile carries the answer length: "COUPON" gives 6, and "Internal error" would
            // give 14.
            awaitEngine("fetchFile 6");
            // The query after rcv.php?a= is URL-decoded and then Base64-decoded. Passing the bytes
            // through SDLMain.encrypt with the same key gives the plain line, so the check depends
            // on encrypt reversing itself.
            String query = server.requests.get(0).replaceFirst(".*/rcv.php\\?a=", "");
            byte[] sent = Base64.getDecoder().decode(java.net.URLDecoder.decode(query, "UTF-8"));
            String line = new String(SDLMain.encrypt(sent, "XOR_KEY_PLACEHOLDER"), "ISO-8859-1");
            assertTrue(line, line.startsWith("sid="));
            // The six numbers passed to couponGetRequest appear in order as sys, w_god, w_idx,
            // en_id, oid and bit.
            assertTrue(line, line.contains("&sys=1&w_god=2&w_idx=3&en_id=4&oid=5&bit=6&sanity=1&action=coupon_get"));

            // An error answer reaches the engine as nothing.
            server.status = 500;
            server.answer = "Internal error".getBytes();
            SDLMain.couponGetRequest(1, 2, 3, 4, 5, 6);
            for (int i = 0; i < 300 && server.requests.size() < 2; i++)
                Thread.sleep(10);
            Thread.sleep(300);
            // A 500 answer must not reach the engine. The extra sleep lets the reply be handled
            // before this check.
            assertFalse(EngineLog.has("fetchFile 14"));
        }
    }

    @Test
    public void restartAfterAReplacedSaveStartsTheActivityAgain() throws Exception {
        SDLActivity activity = StartExample.start();
        SDLMain.RestartGame();
        // Without a replaced save, RestartGame only tells the engine onRestartGame.
        assertTrue(EngineLog.has("onRestartGame"));

        // With isSaveRestart set, the restart finishes the activity and starts SDLActivity again,
        // and isRestarting ends up false. The static flag is reset after the idle.
        SDLMain.isSaveRestart = true;
        SDLActivity.RestartGame();
        idle();
        SDLMain.isSaveRestart = false;
        assertTrue(activity.isFinishing());
        assertEquals(SDLActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SDLMain.isRestarting);
    }

    @Test
    public void offersAndMoreGamesOpenTheirWindows() throws Exception {
        StartExample.start();
        SDLMain.showOffers();
        idle();
        // The offer wall is shown only after offerwall_enable is set to 1 in MyCountry_flags.
        assertFalse(SpecialOfferWindow.shown);
        SDLMain.SetSetting_Int("offerwall_enable", "MyCountry_flags", 1);
        SDLMain.showOffers();
        idle();
        assertTrue(SpecialOfferWindow.shown);
        ShadowDialog.getLatestDialog().dismiss();

        SDLMain.moreGamesRequestKorean();
        idle();
        assertTrue(MoregamesWindow.isVisible);
        ShadowDialog.getLatestDialog().cancel();
        // The static flag is forced back to false, so later tests never start with the window
        // marked visible.
        MoregamesWindow.isVisible = false;
    }
}
