package com.brivora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.elravo.kingdom.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CPDCountTest {

    @Test
    public void firstStartPingsOnceAndLaterStartsStayQuiet() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        try (TestServer s = new TestServer("N:N:N:fd:sd:td")) {
            Robolectric.buildActivity(CPDCount.class).setup();

            assertEquals(2, s.requests.size());
            assertEquals("GET www.brivora.com/campaigns/cpd/PUBLISHER_ID_PLACEHOLDER/confi.html", s.requests.get(0));
            assertTrue(s.requests.get(1), s.requests.get(1).startsWith(
                    "GET www.brivora.com/campaigns/pruebas/countcpd.php?firststart=true&pubid=PUBLISHER_ID_PLACEHOLDER&udid="));
            assertFalse(ctx.getSharedPreferences(ctx.getPackageName(), 0).getBoolean("firstping", true));

            Robolectric.buildActivity(CPDCount.class).setup();
            assertEquals(2, s.requests.size());
        }
    }
}
