/*
 * Drives ElteNix directly, as SDLMain calls it, and reads back the metrics file it writes by
 * deserializing a MetricsStorage. Each test deletes the file and calls init, so it starts empty. A
 * later init call stands for a restart, and the asserts expect events from before and after it in
 * the same stored file. Metrics are kept per level, and events before any levelUp land under level
 * 1.
 */
package com.eltenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.consts.TutorialState;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.MetricsStorage;

import java.io.ObjectInputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calls SDLMain makes, as it makes them; each restart is a new init from the app's files. */
@RunWith(RobolectricTestRunner.class)
public class ElteNixTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        ctx.deleteFile(ElteNix.FILE_NAME);
        ElteNix.init(ctx);
    }

    /**
     * Reads the file as the latest write left it.
     */
    private MetricsStorage stored() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(ctx.openFileInput(ElteNix.FILE_NAME))) {
            return (MetricsStorage) in.readObject();
        }
    }

    /**
     * Joins the metric codes with single spaces, trimmed, so an empty list gives "".
     */
    private static String codes(ArrayList metrics) {
        String s = "";
        for (Object m : metrics) s += ((Metric) m).getMetricCode() + " ";
        return s.trim();
    }

    @Test
    public void levelUpFilesLaterEventsUnderTheNewLevelAfterARestart() throws Exception {
        ElteNix.levelUp(7);
        ElteNix.init(ctx);
        ElteNix.tutorialCompleted(TutorialState.Completed);

        MetricsStorage s = stored();
        assertEquals("tc", codes(s.getSimpleMetrics(7)));
        // The tutorial came after levelUp(7) and a restart, so level 1 has nothing.
        assertEquals("", codes(s.getSimpleMetrics(1)));
        // The level's JSON entry carries a timestamp set above zero.
        assertTrue(s.toJSON().getJSONObject("7").getLong("timestamp") > 0);
    }

    @Test
    public void purchaseIsInGameOrRealPaymentByTheFlagAndSurvivesARestart() throws Exception {
        // Price as a string, id, the two flags and an empty order id; flags 1 and 0 file it under
        // ip.
        ElteNix.inGamePurchase("25", "castle", 1, 0, "");
        ElteNix.init(ctx);
        // Flags 0 and 1 file this one under rp, with order id "GPA.1".
        ElteNix.inGamePurchase("199", "gems_pack", 0, 1, "GPA.1");

        MetricsStorage s = stored();
        assertEquals(1, ((AggregatedMetric) s.getAggregatedMetrics(1).get("ip")).size());
        assertEquals(1, ((AggregatedMetric) s.getAggregatedMetrics(1).get("rp")).size());
        JSONObject events = s.toJSON().getJSONObject("1").getJSONObject("events");
        JSONObject ip = events.getJSONArray("ip").getJSONObject(0);
        assertEquals("castle", ip.getString("purchaseId"));
        // The third argument, 1, is stored as the string "1".
        assertEquals("1", ip.getString("purchaseType"));
        assertEquals(25.0, ip.getDouble("purchasePrice"), 0);
        JSONObject rp = events.getJSONArray("rp").getJSONObject(0);
        assertEquals("gems_pack", rp.getString("name"));
        assertEquals("GPA.1", rp.getJSONArray("entries").getJSONObject(0).getString("orderId"));
        assertEquals(199.0, rp.getJSONArray("entries").getJSONObject(0).getDouble("price"), 0);
    }

    @Test
    public void socialNetworkConnectRecordsEachNetworkUnderItsCode() throws Exception {
        ElteNix.socialNetworkConnect(SocialNetwork.Facebook);
        ElteNix.socialNetworkConnect(SocialNetwork.Twitter);
        ElteNix.socialNetworkConnect(SocialNetwork.GooglePlus);

        // Each network gets its own code, kept in call order under level 1.
        assertEquals("fb tw gp", codes(stored().getSimpleMetrics(1)));
    }
}
