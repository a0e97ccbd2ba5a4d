/*
 * Checks Play Games sign-in started by the engine, with and without a Google account on the
 * device. The outcome is seen in three places: engine flag 1074, the gpgsid preference, and
 * IsSigned. The tests also check whether the achievements screen can then be opened.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play Games sign-in from the engine, with and without a Google account on the device. */
@RunWith(RobolectricTestRunner.class)
public class PlayServiceHelperTest {
    @Test
    public void signInWithGoogleAccount() throws Exception {
        SDLActivity activity = StartExample.start();
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        EngineLog.clear();
        SDLMain.SignInGPGS();
        // With an account, flag 1074 is set to 2 and the account name is kept as gpgsid.
        assertTrue(EngineLog.has("mcSetFlags 1074 2"));
        assertEquals("player@example.com", activity.getPreferences(0).getString("gpgsid", null));
        assertEquals(1, SDLMain.IsSigned());
        SDLMain.OpenAchivements(0);
        // Screen 0 is the achievements screen, opened by an intent with the Play Games
        // VIEW_ACHIEVEMENTS action.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void signInWithoutAccountFails() throws Exception {
        SDLActivity activity = StartExample.start();
        EngineLog.clear();
        SDLMain.SignInGPGS();
        // Without an account, flag 1074 is 1 and gpgsid is stored as an empty string, not left
        // unset.
        assertTrue(EngineLog.has("mcSetFlags 1074 1"));
        assertEquals("", activity.getPreferences(0).getString("gpgsid", null));
        assertEquals(0, SDLMain.IsSigned());
        // Signed out, neither screen is opened for the client that isn't connected.
        shadowOf(activity).clearNextStartedActivities();
        SDLMain.OpenAchivements(0);
        SDLMain.OpenAchivements(1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
