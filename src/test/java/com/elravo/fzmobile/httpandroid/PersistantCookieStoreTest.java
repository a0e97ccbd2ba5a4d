/*
 * Checks PersistantCookieStore against the app's Robolectric context. Cookies added through one
 * instance are seen by a new instance on the same context, and a cookie with the same name, domain
 * and path replaces the earlier one. Removal and clear persist too, and clearExpired drops only
 * cookies past the given date, reporting whether it removed any.
 */
package com.elravo.fzmobile.httpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Date;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistantCookieStoreTest {

    /**
     * Builds a cookie for a fixed domain and path "/" expiring expiresIn milliseconds from now; a
     * negative value makes it already expired.
     */
    static BasicClientCookie cookie(String name, String value, long expiresIn) {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setDomain("mobile.portal.example");
        cookie.setPath("/");
        cookie.setExpiryDate(new Date(System.currentTimeMillis() + expiresIn));
        return cookie;
    }

    @Test
    public void cookiesOutliveTheStoreAndReplaceByNameDomainPath() {
        Context context = RuntimeEnvironment.getApplication();
        PersistantCookieStore store = new PersistantCookieStore(context);
        store.addCookie(cookie("sid", "1", 60000));
        store.addCookie(cookie("sid", "2", 60000));
        store.addCookie(cookie("lang", "en", 60000));
        // Removal matches the stored lang cookie although this argument's value and expiry differ,
        // as the single cookie after reloading shows.
        store.removeCookie(cookie("lang", "", 0));
        PersistantCookieStore reloaded = new PersistantCookieStore(context);
        assertEquals(1, reloaded.getCookies().size());
        assertEquals("2", reloaded.getCookies().get(0).getValue());
        reloaded.clear();
        assertEquals(0, new PersistantCookieStore(context).getCookies().size());
    }

    @Test
    public void expiredCookiesGoAndSayTheyWent() {
        Context context = RuntimeEnvironment.getApplication();
        PersistantCookieStore store = new PersistantCookieStore(context);
        store.addCookie(cookie("sid", "1", 1000));
        store.addCookie(cookie("keep", "1", 60000));
        // At the current time neither cookie has expired, so nothing is removed and false comes
        // back.
        assertFalse(store.clearExpired(new Date()));
        // Five seconds ahead, the one-second sid cookie is past its expiry while keep, good for a
        // minute, is not.
        assertTrue(store.clearExpired(new Date(System.currentTimeMillis() + 5000)));
        assertEquals("keep", new PersistantCookieStore(context).getCookies().get(0).getName());

        // Adding an already expired cookie with keep's name, domain and path removes the stored
        // keep instead of storing it, so a reload finds none.
        store.addCookie(cookie("keep", "old", -1000));
        assertEquals(0, new PersistantCookieStore(context).getCookies().size());
    }
}
