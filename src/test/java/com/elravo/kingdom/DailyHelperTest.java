package com.elravo.kingdom;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: the daily bonus check's answer sets flag 502. */
@RunWith(RobolectricTestRunner.class)
public class DailyHelperTest {

    private static void check(String flag) throws Exception {
        EngineLog.clear();
        DailyHelper.ValidateBonus();
        NewBillingTest.waitFor(() -> EngineLog.has(flag));
    }

    @Test
    public void answerSetsFlag502() throws Exception {
        StartExample.start();
        try (TestServer server = new TestServer("1")) {
            check("mcSetFlags 502 1");
            assertTrue(server.requests.get(0).startsWith("GET bonus.example//dailybonus.php?a="));
            server.answer = "0".getBytes();
            check("mcSetFlags 502 2");
            server.status = 500;
            check("mcSetFlags 502 0");
        }
        check("mcSetFlags 502 0"); // no server
    }
}
