/*
 * Checks the in-game help portal that SDLActivity attaches when the engine reports the game as
 * loaded. Each test drives the activity through static SDLMain engine calls and then reads
 * EngineLog to see which calls reached the engine. gameLoaded, fzView and pageSays are the helpers
 * that the tests chain together. gameLoaded starts the app and lets posted work run. fzView finds
 * the portal view among the content children. pageSays plays a message from the portal page into
 * the JavaScript bridge. The main looper is idled after each engine call, because the activity
 * posts its UI work there.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceTest;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FunHelperTest {

    /** The app started, then the engine tells it the game is loaded. */
    static SDLActivity gameLoaded() throws Exception {
        SDLActivity activity = StartExample.start();
        // Cleared after start so that a test sees only the engine lines written from the
        // game-loaded call onward.
        EngineLog.clear();
        SDLMain.gameLoaded();
        // Runs the work that gameLoaded posted to the main thread, so the portal view exists
        // before a test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static FzView fzView(SDLActivity activity) {
        // Only the direct children of the content frame are scanned. A view nested deeper is not
        // found, and the method returns null when no child is an FzView, which
        // otherOfferTypeGetsNoFunzay relies on.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof FzView) return (FzView) content.getChildAt(i);
        return null;
    }

    static void pageSays(FzView view, String msg, String params) throws Exception {
        // The first child of the FzView is expected to be the WebView that registered the page
        // bridge under the name FzMobile.
        Object bridge = shadowOf((WebView) view.getChildAt(0)).getJavascriptInterface("FzMobile");
        // The bridge is reached by reflection because its class is not known here. setAccessible
        // lets invoke succeed even when that class is not public.
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class, String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, msg, params);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gameLoadedPushesHiddenViewStartsServiceAndReportsEvents() throws Exception {
        SDLActivity activity = gameLoaded();
        FzView view = fzView(activity);
        // The portal is attached but stays hidden until help is asked for.
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(EngineLog.has("mcSetFlags 1004 0"));
        Intent service = shadowOf(activity).getNextStartedService();
        // Started services come back in start order, so any others started before FzService are
        // skipped until its intent turns up.
        while (!service.getComponent().getClassName().equals(FzService.class.getName()))
            service = shadowOf(activity).getNextStartedService();
        assertTrue(service.getSerializableExtra("KEY_SETTINGS") instanceof Settings);
        // The game's guid becomes the support id that the service's login sends.
        SDLMain.SetSetting_String("MC_guid", "MyCountry_guid", "guid-42");
        assertEquals("guid-42", IoHelper.getProperty(activity, "inGamePlayerId", ""));
    }

    @Test
    public void otherOfferTypeGetsNoFunzay() throws Exception {
        StartExample.start();
        // The offer type is set before gameLoaded, so the activity makes its decision with value 2
        // and creates no portal view.
        SDLMain.SetSetting_Int("offer_type", "", 2);
        SDLMain.gameLoaded();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fzView(SDLActivity.mSingleton));
        assertFalse(SDLActivity.mSingleton.funHelper.ShowFunzay());
        SDLMain.SetSetting_Int("offer_type", "", 1);
    }

    @Test
    public void helpRequestShowsThePortalOnTheServiceHostAndBackHidesIt() throws Exception {
        // The bound service is registered before gameLoaded, so a bindService call for FzService
        // gets this running service's binder.
        ServiceController<FzService> service = FzServiceTest.start();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FzService.class), service.get().onBind(null));
        SDLActivity activity = gameLoaded();
        FzView view = fzView(activity);
        SDLMain.helpRequest();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("http://testmobile.portal.example", shadowOf((WebView) view.getChildAt(0)).getLastLoadedUrl());
        assertTrue(EngineLog.has("mcFullPauseEvent 1"));

        View window = activity.getWindow().getDecorView();
        // Both halves of the back key must be consumed by the window. The last assertion shows
        // that neither reached the engine as onNativeKey.
        assertTrue(window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        service.destroy();
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(EngineLog.has("mcFullPauseEvent 0"));
        assertFalse(EngineLog.lines().toString(), EngineLog.lines().stream().anyMatch(l -> l.startsWith("onNativeKey")));
    }

    @Test
    public void pageRewardReachesEngineOnceMainInitAndEventsCountIsKept() throws Exception {
        SDLActivity activity = gameLoaded();
        FzView view = fzView(activity);
        // mainInit is a static flag. While it is false, a reward is not handed to the engine, but
        // mcFinishBonuses is still sent.
        SDLMain.mainInit = false;
        pageSays(view, "reward", "{\"name\":\"money\",\"value\":50}");
        assertFalse(EngineLog.has("mcSetBonus 0 50"));
        assertTrue(EngineLog.has("mcFinishBonuses"));

        SDLMain.mainInit = true;
        // Money fills the second bonus field and premium fills the first: money 50 gives
        // mcSetBonus 0 50, and premium 7 gives mcSetBonus 7 0.
        pageSays(view, "reward", "{\"name\":\"money\",\"value\":50}");
        pageSays(view, "reward", "{\"name\":\"premium\",\"value\":7}");
        // Reset because the static flag would otherwise carry into later tests.
        SDLMain.mainInit = false;
        assertTrue(EngineLog.has("mcSetBonus 0 50"));
        assertTrue(EngineLog.has("mcSetBonus 7 0"));

        // The count from the page is both sent as flag 1004 (0 after load, 3 here) and kept by the
        // view's controller.
        pageSays(view, "events", "{\"count\":3}");
        assertTrue(EngineLog.has("mcSetFlags 1004 3"));
        assertEquals(3, view.getController().getNumberOfEvents());
    }
}
