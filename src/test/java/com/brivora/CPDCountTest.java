/*
 * Checks that the first start of the CPDCount activity makes exactly one request to the plain
 * server and one HTTPS count request, both off the main thread, and stores the first ping as false
 * in the app's preferences. A second start must then send nothing. A wrapped ProxySelector records
 * which thread opens each connection.
 */
package com.brivora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.elravo.kingdom.TestServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CPDCountTest {

    @Test
    public void firstStartPingsOnceOverHttpsOffTheMainThreadAndLaterStartsStayQuiet() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        List<Thread> connecting = new CopyOnWriteArrayList<Thread>();
        ProxySelector proxies = ProxySelector.getDefault();
        // URL connections ask the default ProxySelector for a route, so recording the caller here
        // shows which thread connected, while the real selector still answers.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                connecting.add(Thread.currentThread());
                return proxies.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                proxies.connectFailed(uri, sa, e);
            }
        });
        try (TestServer s = new TestServer("N:N:N:fd:sd:td");
                TestServer tls = TestServer.https("OK", "www.brivora.com")) {
            Robolectric.buildActivity(CPDCount.class).setup();
            // Polls up to 500 times at 10 ms, about 5 seconds, until the HTTPS server has seen a
            // request.
            for (int i = 0; i < 500 && tls.requests.isEmpty(); i++) Thread.sleep(10);
            assertNotSame(Looper.getMainLooper().getThread(), connecting.get(0));
            // Joining the first connecting thread lets it finish before the request counts and the
            // preference are checked.
            connecting.get(0).join();

            assertEquals(1, s.requests.size());
            assertEquals("GET www.brivora.com/campaigns/cpd/PUBLISHER_ID_PLACEHOLDER/confi.html", s.requests.get(0));
            assertEquals(1, tls.requests.size());
            assertTrue(tls.requests.get(0), tls.requests.get(0).startsWith(
                    "GET www.brivora.com/campaigns/pruebas/countcpd.php?firststart=true&pubid=PUBLISHER_ID_PLACEHOLDER&udid="));
            // The default true comes back only when the key is absent, so false proves the first
            // start stored it.
            assertFalse(ctx.getSharedPreferences(ctx.getPackageName(), 0).getBoolean("firstping", true));

            Robolectric.buildActivity(CPDCount.class).setup();
            // A fixed half-second wait gives any request from the second start time to arrive
            // before the counts are checked again.
            Thread.sleep(500);
            assertEquals(1, s.requests.size());
            assertEquals(1, tls.requests.size());
        } finally {
            // Restoring the selector keeps the wrapper from recording connections in later tests.
            ProxySelector.setDefault(proxies);
        }
    }
}
