/*
 * Checks that a purchase logged through logCBPurchase is kept in the money log until the game
 * server answers OK. A server error leaves the record stored, while an OK answer clears the log.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoneyLogTest {

    @Test
    public void okAnswerEmptiesMoneyLogServerErrorKeepsIt() throws Exception {
        StartExample.start();
        try (TestServer server = new TestServer("ERROR")) {
            server.status = 500;
            SDLMain.logCBPurchase(2, 4, 30, 1000);
            NewBillingTest.waitFor(() -> server.requests.size() == 1);
            // The pause gives the failed answer time to be handled, so the check sees the state
            // after the 500 reply.
            Thread.sleep(500);
            assertTrue(SDLActivity.moneyLog.HasRecords());
            // A new MoneyLog reads the kept record back from storage, and its cost is the third
            // logCBPurchase argument, 30.
            assertEquals(30, new MoneyLog().getEntry(0).cost);

            server.status = 200;
            server.answer = "OK".getBytes();
            SDLMain.logCBPurchase(3, 5, 40, 2000);
            // After OK the log is empty, so the record kept from the failed first send was cleared
            // along with the new one.
            NewBillingTest.waitFor(() -> !SDLActivity.moneyLog.HasRecords());
            assertTrue(server.requests.get(1).startsWith("GET game-server.example/rcv.php?a="));
        }
    }
}
