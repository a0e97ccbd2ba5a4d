/*
 * Covers how MCAccountManager picks the Google account that it reports to its listener. The four
 * cases are one account, several accounts with a choice dialog, no account, and a user saved
 * earlier. The listener writes "id token" into got, so each test compares one string. setUp clears
 * the static singleton before starting the app, so a choice kept by one test never skips the
 * dialog in another.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The choice of the Google account the game plays with. */
@RunWith(RobolectricTestRunner.class)
public class MCAccountManagerTest {
    private String got;
    /**
     * The token is "seamless" in every case shown, so each expected value is the account name
     * followed by " seamless".
     */
    private final MCAccountManager.MCAccountListener listener = (id, token) -> got = id + " " + token;

    @Before
    public void setUp() throws Exception {
        // Without this reset, the manager kept from an earlier test would still hold that test's
        // chosen user.
        MCAccountManager.mInstance = null;
        StartExample.start();
        EngineLog.clear();
    }

    private static void accounts(String... names) {
        // Only accounts of type com.google are added, the type the manager looks up.
        for (String name : names)
            shadowOf(AccountManager.get(SDLActivity.mSingleton)).addAccount(new Account(name, "com.google"));
    }

    @Test
    public void oneAccountIsReported() throws Exception {
        accounts("a@example.com");
        MCAccountManager.getInst().GetGoogleAccountID(listener);
        assertEquals("a@example.com seamless", got);
        assertTrue(EngineLog.has("SetCurrentLoggedUser a@example.com 0"));
    }

    @Test
    public void severalAccountsShowTheChoice() throws Exception {
        accounts("a@example.com", "b@example.com");
        MCAccountManager.getInst().GetGoogleAccountID(listener);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MCAccountManager.SelectProfileDialog);
        ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ((RadioButton) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).setChecked(true);
        content.getChildAt(1).performClick();
        assertEquals("b@example.com seamless", got);
        // The choice is kept: the next call skips the dialog.
        got = null;
        MCAccountManager.getInst().GetGoogleAccountID(listener);
        assertEquals("b@example.com seamless", got);
        // The latest dialog is still the first one, which shows that the second call showed no new
        // dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void noAccountOnlyTellsTheUser() throws Exception {
        MCAccountManager.getInst().GetGoogleAccountID(listener);
        // With no account, flag 952 is set to 0 and a notice dialog is shown, but the listener is
        // never called.
        assertTrue(EngineLog.has("mcSetFlags 952 0"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(got);
    }

    @Test
    public void savedUserSkipsTheChoiceUntilLogout() throws Exception {
        accounts("a@example.com", "b@example.com");
        MCAccountManager.getInst().SaveLoggedUser("B@example.com");
        MCAccountManager.getInst().GetGoogleAccountID(listener);
        assertEquals("b@example.com seamless", got);
        // Flag 5 with value 0 acts as a logout and clears the saved user to an empty string.
        SDLMain.mcSetFlag(5, 0);
        assertEquals("", MCAccountManager.getInst().GetLoggedUser());
    }
}
