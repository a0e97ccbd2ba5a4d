/*
 * Checks the purchase path from an engine request, through the store and PurchaseDatabase, to the
 * engine's mcNativeBiling line and the game's receipt. StoreService.paid decides whether the store
 * pays; it is static, so @After resets it. @Before turns payment processing on, so paid orders
 * reach the engine at once, and paidOrderWaitsForProcessPayments turns it off to hold them.
 * waitFor is also used by the other test classes for work done on background threads.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elravo.kingdom.billing.StoreService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NewBillingTest {
    private PurchaseDatabase db;

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, without idling the main looper, so it
        // only suits work done on other threads.
        for (int i = 0; i < 200 && !done.call(); i++) Thread.sleep(50);
        assertTrue(done.call());
    }

    @Before
    public void start() throws Exception {
        db = PurchaseDatabase.GetInstance(StartExample.start());
        SDLMain.jni_SetProcessPayments(true);
        EngineLog.clear();
    }

    @After
    public void unpaid() {
        StoreService.paid = false;
    }

    /** Asks for the item as the engine does and has the game take it; gives the SKU bought. */
    private String buy(int itemId) throws Exception {
        // Cleared per purchase so the wait below sees this purchase's success line and not the one
        // from an earlier buy.
        EngineLog.clear();
        SDLMain.billingRequest(itemId, 1, 2, 3, 4, 5, 6, 7, 0, 1);
        waitFor(() -> EngineLog.has("mcNativeBiling 0 0 0 0 0"));
        // The SKU is read while the record is still waiting for the game. billingReceived then
        // removes it, and the wait keeps the next buy from seeing this record.
        String sku = db.queryAllPurchasedItems(true).productID;
        SDLMain.billingReceived();
        waitFor(() -> db.queryAllPurchasedItems(true) == null);
        return sku;
    }

    @Test
    public void unpaidPurchaseReachesEngineAsFailure() throws Exception {
        SDLMain.billingRequest(3, 1, 2, 3, 4, 5, 6, 7, 0, 1);
        // An unpaid request reaches the engine with 1 in the first field, and no record is stored.
        waitFor(() -> EngineLog.has("mcNativeBiling 1 0 0 0 0"));
        assertNull(db.queryAllPurchasedItems(true));
    }

    @Test
    public void paidOrderIsStoredToldAndKeptUntilGameAndStoreHaveIt() throws Exception {
        StoreService.paid = true;
        SDLMain.payForItem("com.elravo.kingdom.crys1", 7, 3, 12);
        waitFor(() -> EngineLog.has("mcNativeBiling 0 0 0 3 12"));

        PurchaseDatabase.FileDBRecord rec = db.queryAllPurchasedItems(true);
        assertEquals("com.elravo.kingdom.crys1", rec.productID);
        // The payload is built from the payForItem numbers, so 7, 3, 12 gives
        // OFFER_REQUEST_7_3_12, and the last two numbers also appear in the engine line.
        assertEquals("OFFER_REQUEST_7_3_12", rec.developerPayload);
        assertTrue(rec.mPurchaseData.contains("OFFER_REQUEST_7_3_12"));
        assertNotNull(rec.mPurchaseSign);
        // the store has it (consumed), the game not yet: kept
        assertEquals(1, rec.serverRecv);
        Thread.sleep(300);
        assertNotNull(db.queryAllPurchasedItems(true));

        SDLMain.billingReceived();
        waitFor(() -> db.queryAllPurchasedItems(true) == null);
        // Once both sides have it, the record is gone from both queries.
        assertNull(db.queryAllPurchasedItems(false));
    }

    @Test
    public void paidOrderWaitsForProcessPayments() throws Exception {
        SDLMain.jni_SetProcessPayments(false);
        StoreService.paid = true;
        SDLMain.payForItem("com.elravo.kingdom.gold7", 1, 2, 5);
        waitFor(() -> db.queryAllPurchasedItems(true) != null);
        // With processing off, the order is stored but the engine is not told. Turning processing
        // on delivers the waiting order without a new purchase.
        Thread.sleep(300);
        assertFalse(EngineLog.has("mcNativeBiling 0 0 0 2 5"));

        SDLMain.jni_SetProcessPayments(true);
        waitFor(() -> EngineLog.has("mcNativeBiling 0 0 0 2 5"));
        SDLMain.billingReceived();
        waitFor(() -> db.queryAllPurchasedItems(true) == null);
    }

    @Test
    public void itemIdsMapToSkuNames() throws Exception {
        StoreService.paid = true;
        String p = "com.elravo.kingdom.";
        // Each engine item id maps to its own SKU suffix, for example 12 to crys2ruby and 55 to
        // gold10rubynext. Every buy completes before the next one starts.
        assertEquals(p + "crys3", buy(3));
        assertEquals(p + "gold7", buy(7));
        assertEquals(p + "crys2ruby", buy(12));
        assertEquals(p + "gold7ruby", buy(17));
        assertEquals(p + "crys2saph", buy(22));
        assertEquals(p + "gold8mult", buy(38));
        assertEquals(p + "gold11next", buy(46));
        assertEquals(p + "gold10rubynext", buy(55));
        assertEquals(p + "crys5multnext", buy(70));
    }
}
