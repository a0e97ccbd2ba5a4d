/*
 * Checks that a transaction written by one OfferLog is read back by a second, newly made OfferLog.
 * This shows that the record goes through the log's file and not just memory.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;

import com.seventeenbullets.offerwall.TransactionObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offer log keeps each offer transaction in its file for the next start. */
@RunWith(RobolectricTestRunner.class)
public class OfferLogTest {
    @Test
    public void insertedTransactionIsReadBack() throws Exception {
        StartExample.start();
        TransactionObj obj = new TransactionObj();
        obj.gameId = "game";
        obj.transactionId = "t1";
        obj.money = 5;
        new OfferLog().insert(obj);
        OfferLog.Transaction read = new OfferLog().fileRecords.get(0);
        // The four fields are joined so one assertion checks them all. completed was never set and
        // reads back false.
        assertEquals("game t1 5 false", read.gameId + " " + read.transactionId + " " + read.money + " " + read.completed);
    }
}
