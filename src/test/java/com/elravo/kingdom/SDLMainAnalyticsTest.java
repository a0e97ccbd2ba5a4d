/*
 * Drives SDLMain's analytics entry points on an app started by StartExample.start and reads back
 * what they left: the ElteNix metrics file, the request a TestServer receives, and the Robolectric
 * log. The first test starts the app again partway through. It passes only if the stored metrics
 * are reloaded on start and events stay under the level set before the restart. The third test
 * turns debug logging on and turns it off in a finally block, so later tests start with it off.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.MetricsStorage;

import java.io.ObjectInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** What the engine reports for analytics, through SDLMain's entry points. */
@RunWith(RobolectricTestRunner.class)
public class SDLMainAnalyticsTest {

    @Test
    public void eltenixKeepsTheGamesEventsUnderTheirLevelAcrossARestart() throws Exception {
        SDLActivity app = StartExample.start();
        SDLMain.levelUpEvent(6);
        SDLMain.OnItemBought("castle", 25, 1, 0, "");
        SDLMain.OnItemBought("gems_pack", 199, 0, 1, "GPA.1");
        // The second start initializes again from the app's files, yet the events that follow are
        // still expected under level 6.
        app = StartExample.start();
        SDLMain.OnTutorialFinished2();
        // The expected codes tie Posted's first argument 0, 1 and 2 to fb, tw and gp, recorded in
        // call order after the tutorial's tc.
        SDLMain.Posted(0, 0);
        SDLMain.Posted(1, 0);
        SDLMain.Posted(2, 0);

        MetricsStorage s;
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput(ElteNix.FILE_NAME))) {
            s = (MetricsStorage) in.readObject();
        }
        String codes = "";
        for (Object m : (ArrayList) s.getSimpleMetrics(6)) codes += ((Metric) m).getMetricCode() + " ";
        // Each code is appended with a space, hence the trailing one; the two purchases are not
        // among the simple metrics.
        assertEquals("tc fb tw gp ", codes);
        // The castle purchase, with flags 1 and 0, adds one entry under ip, and the gems_pack one,
        // with 0 and 1 and an order id, adds one under rp.
        assertEquals(1, ((AggregatedMetric) s.getAggregatedMetrics(6).get("ip")).size());
        assertEquals(1, ((AggregatedMetric) s.getAggregatedMetrics(6).get("rp")).size());
    }

    @Test
    public void sendTasksPostsTheEncodedTasksToTheGameServer() throws Exception {
        StartExample.start();
        try (TestServer server = new TestServer("")) {
            SDLMain.sendTasks("taken".getBytes(), "done".getBytes(), 3, 2, 1, "map1", 3, 12);
            // sendTasks can return before the request reaches the server, so the test polls until
            // one has arrived.
            NewBillingTest.waitFor(() -> server.requests.size() == 1);

            String request = server.requests.get(0);
            assertTrue(request, request.startsWith("POST game-server.example/tasks.php?a="));
            Map<String, String> q = new HashMap<String, String>();
            for (String kv : request.substring(request.indexOf('?') + 1).split("&")) {
                String[] p = kv.split("=", 2);
                // Each value is URL-decoded, then Base64-decoded, then passed through encrypt with
                // the same key; the asserts expect that to give back the plain text.
                byte[] raw = Base64.getDecoder().decode(URLDecoder.decode(p[1], "UTF-8"));
                q.put(p[0], new String(SDLMain.encrypt(raw, "XOR_KEY_PLACEHOLDER")));
            }
            // The a value carries the counts and the level passed to sendTasks, for example
            // level=12 from its last argument.
            assertTrue(q.get("a"), q.get("a").contains("&bytecount=3&taskcount=2&level=12&sanity=1&purchase=1"));
            assertEquals("taken", q.get("t"));
            assertEquals("done", q.get("c"));
            assertEquals("map1", q.get("m"));
        }
    }

    @Test
    public void flowGameCurrencyLogsInAndOutFlowsByCurrency() {
        SDLMain.jni_SetLogLevel("d");
        try {
            SDLMain.FlowGameCurrency(1, 50, 1);
            SDLMain.FlowGameCurrency(0, 5, 0);
        } finally {
            IntLog.logEnabled[IntLog.LOG_D] = false;
        }
        ArrayList<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("gistat")) logged.add(item.msg);
        // Each call logs two lines under tag gistat, the flow name with its currency and then the
        // amount, in call order.
        assertEquals("[outFlowGameCurrency money2, 50, inFlowGameCurrency money1, 5]", logged.toString());
    }
}
