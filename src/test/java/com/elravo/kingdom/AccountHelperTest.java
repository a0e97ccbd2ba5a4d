/*
 * Checks the e-mail string the engine reads and the stored fbid. Two Google accounts are added to
 * the shadow AccountManager, and an e-mail and id come from a Facebook-style JSON answer handed to
 * AccountHelper.onComplete.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The e-mails the engine sends: the Google accounts and the Facebook e-mail. */
@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {
    @Test
    public void emailsJoinAccountsAndFacebookEmail() throws Exception {
        SDLActivity activity = StartExample.start();
        for (String name : new String[] { "a@example.com", "b@example.com" })
            shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
        new AccountHelper().onComplete("{\"email\":\"f@example.com\",\"id\":\"42\"}", null);
        // The expected value fixes the joined form: the accounts in order, each after "~~~", then
        // the Facebook e-mail after "~~~~".
        assertEquals("~~~a@example.com~~~b@example.com~~~~f@example.com", SDLMain.jni_getEmails());
        assertEquals("42", LocalSettings.GetSetting("fbid", null));
    }
}
