/*
 * Checks how MetricsStorage files metrics by level and by event code. Metrics sharing a code at
 * one level should merge into one aggregated entry. A metric for a level the storage does not know
 * should land under level 1. toJSON should nest events under the level's key and then under their
 * code. Each test builds its own storage, so none depends on another.
 */
package com.eltenix.core.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.aggregated.realpayment.RealPaymentMetric;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetricsStorageTest {

    @Test
    public void twoPurchasesUnderOneCodeMergeIntoOneMetric() {
        MetricsStorage s = new MetricsStorage(2);
        s.addMetric(2, new InGamePurchaseMetric("a", "0", 1, 5f, null));
        s.addMetric(2, new InGamePurchaseMetric("b", "0", 1, 7f, null));

        // Both purchases carry the code "ip", so level 2 holds one entry whose size counts the two
        // purchases. s.size() also gives 2, so it counts metrics, not entries.
        assertEquals(1, s.getAggregatedMetrics(2).size());
        assertEquals(2, ((AggregatedMetric) s.getAggregatedMetrics(2).get("ip")).size());
        assertEquals(2, s.size());
    }

    @Test
    public void aMetricForAnUnknownLevelIsFiledUnderLevelOne() {
        MetricsStorage s = new MetricsStorage(3);
        // Level 9 is not known to a storage built with 3, so the metric is expected under level 1,
        // and neither level 9 nor level 3 gets it.
        s.addMetric(9, new Metric("Tutorial", "tc"));

        assertEquals(1, s.getSimpleMetrics(1).size());
        assertEquals(0, s.getSimpleMetrics(9).size());
        assertEquals(0, s.getSimpleMetrics(3).size());
    }

    @Test
    public void toJSONGroupsEventsByLevelAndCode() throws Exception {
        MetricsStorage s = new MetricsStorage();
        s.setLevel(4, true);
        s.addMetric(4, new Metric("Tutorial", "tc"));
        s.addMetric(4, new RealPaymentMetric("gems", "o1", 2f, "USD"));
        assertTrue(s.addMetric(4, new RealPaymentMetric("gems", "o2", 3f, "USD")));

        JSONObject level = s.toJSON().getJSONObject("4");
        assertTrue(level.getLong("timestamp") > 0);
        JSONObject events = level.getJSONObject("events");
        assertEquals(2, events.length());
        assertTrue(events.getJSONArray("tc").getJSONObject(0).has("timestamp"));
        // Both payments are named gems, so they share one rp object whose entries keep the order
        // they were added in: o1 at index 0 and o2 at index 1.
        JSONArray rp = events.getJSONArray("rp");
        assertEquals(1, rp.length());
        assertEquals("gems", rp.getJSONObject(0).getString("name"));
        JSONArray entries = rp.getJSONObject(0).getJSONArray("entries");
        assertEquals("o2", entries.getJSONObject(1).getString("orderId"));
        assertEquals("USD", entries.getJSONObject(1).getString("currencyCode"));
    }
}
