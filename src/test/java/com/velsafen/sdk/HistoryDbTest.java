package com.velsafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryDbTest {

    @Test
    public void pendingPayIsStoredThenCompletedInPlace() throws Exception {
        Context app = SdkTestSupport.freshSdk();
        DBModel db = DBModel.getInstance(app);
        HashMap<String, String> tx = new HashMap<String, String>();
        tx.put("type", "pay");
        tx.put("status", "pending");
        tx.put("order_info", "M1D71700000000000");
        tx.put("amount", "1,250.50");
        tx.put("currency", "USD");
        tx.put("cc_number", "4111xxxxxxxx1111");
        assertTrue(new History(tx).saveToDB(db.getDatabase(true)));
        assertEquals(1, History.pendingTransactionCount(db.getDatabase(false)));

        tx.put("status", "done");
        tx.put("transaction_response_code", "0");
        tx.put("transaction_ref", "R900");
        assertTrue(new History(tx).saveToDB(db.getDatabase(true)));

        List<History> rows = History.initWithCursor(db.getHistory());
        assertEquals(1, rows.size());
        assertEquals("done", rows.get(0).status);
        assertEquals("R900", rows.get(0).transaction_ref);
        assertEquals("4111xxxxxxxx1111", rows.get(0).ccnum);
        assertEquals(0, History.pendingTransactionCount(db.getDatabase(false)));
    }
}
