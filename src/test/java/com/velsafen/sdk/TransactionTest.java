package com.velsafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

    @Test
    public void anUnansweredSwipedPayIsKeptPendingAndReportedForRetry() throws Exception {
        Context app = SdkTestSupport.freshSdk();
        GlobalVariable.sessionKey = "00112233";
        GlobalVariable.serviceUrl = "https://localhost:1/services.aspx";
        // What a bbpos swipe leaves behind (MyEmvSwipeControllerListener).
        VelsafenData.getInstance().ksn = "FFFF9876543210E00001";
        VelsafenData.getInstance().cipher_text = "A1B2C3";
        final List<Object> heard = new ArrayList<Object>();
        HashMap<String, String> sale = new HashMap<String, String>();
        sale.put("command", "pay");
        sale.put("mid", "M1");
        sale.put("amount", "12.50");
        sale.put("currency_code", "USD");
        sale.put("ccnum", "4111xxxxxxxx1111");

        Transaction t = new Transaction(app, new Recorder(heard), sale);
        t.onPreExecute();
        t.onPostExecute(t.doInBackground());

        assertEquals(TransactionInterfaceListener.TRANXPROGRESS.sending, heard.get(0));
        HashMap<?, ?> result = (HashMap<?, ?>) heard.get(heard.size() - 1);
        assertEquals("Unable to connect to the server", result.get("transaction_message"));
        String orderInfo = (String) result.get("order_info");
        assertTrue(orderInfo.startsWith("M10"));
        DBModel db = DBModel.getInstance(app);
        assertEquals(1, History.pendingTransactionCount(db.getDatabase(false)));
        assertEquals(orderInfo, History.getPendingList(db.getDatabase(false)).get(0));
        assertEquals("", VelsafenData.getInstance().ksn);
    }

    private static class Recorder implements TransactionInterfaceListener {
        private final List<Object> heard;

        Recorder(List<Object> heard) {
            this.heard = heard;
        }

        public void onReceiveFailedVerifyFgsPin(int error) { heard.add(error); }
        public void onReceivePassVerifyFgsPin(boolean result) { heard.add(result); }
        public void onProgressUpdate(TRANXPROGRESS progress) { heard.add(progress); }
        public void onReceiveTransactionResult(HashMap<String, String> resultMap) { heard.add(resultMap); }
        public void onReceiveRateInquiryResult(String code, String message, DCCDetails details) { heard.add(details); }
        public void onReceiveVerifyError(int error) { heard.add(error); }
    }
}
