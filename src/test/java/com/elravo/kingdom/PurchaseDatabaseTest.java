/*
 * Checks that PurchaseDatabase writes orders to its file and that a newly built instance reads
 * them back with every field. Each order carries a user-received flag and a server-received flag,
 * and it leaves both queries only once both flags are set. The boolean passed to
 * queryAllPurchasedItems selects which pending orders it returns.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDatabaseTest {

    @Test
    public void fileModeKeepsRecordsAcrossNewInstanceUntilBothFlagsSet() throws Exception {
        SDLActivity activity = StartExample.start();
        PurchaseDatabase db = PurchaseDatabase.GetInstance(activity);
        db.insertOrder("o1", "sku1", Consts.PurchaseState.PURCHASED, 5, "pay1", "data1", "sign1");
        db.insertOrder("o2", "sku2", Consts.PurchaseState.PURCHASED, 6, "pay2", "data2", "sign2");
        // Only o1 gets the user flag, so the two orders differ when the new instance reads them
        // back.
        db.userReceivedItem("o1");

        // a new instance reads them back from rtk_db.bin
        Constructor<PurchaseDatabase> make = PurchaseDatabase.class.getDeclaredConstructor(Context.class);
        make.setAccessible(true);
        db = make.newInstance(activity);
        // With false, o1 comes back with all its fields and with userRecv 1.
        PurchaseDatabase.FileDBRecord rec = db.queryAllPurchasedItems(false);
        assertEquals("o1", rec.orderID);
        assertEquals("pay1", rec.developerPayload);
        assertEquals("data1", rec.mPurchaseData);
        assertEquals("sign1", rec.mPurchaseSign);
        assertEquals(1, rec.userRecv);
        // With true, o1 is skipped because it is already marked received by the user, and o2 is
        // returned.
        assertEquals("o2", db.queryAllPurchasedItems(true).orderID);

        db.serverReceivedItem("o1");
        db.serverReceivedItem("o2");
        // Both orders now have the server flag, but o2 still lacks the user flag, so it is still
        // returned.
        assertEquals("o2", db.queryAllPurchasedItems(true).orderID);
        db.userReceivedItem("o2");
        // Every order now has both flags, so neither query finds anything.
        assertNull(db.queryAllPurchasedItems(true));
        assertNull(db.queryAllPurchasedItems(false));
    }
}
