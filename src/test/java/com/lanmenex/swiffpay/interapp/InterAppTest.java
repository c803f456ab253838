package com.lanmenex.swiffpay.interapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.bbpos.emvswipe.EmvSwipeController;
import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.AppRun;
import com.lanmenex.swiffpay.activity.InterAppTranxVoidA;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.PaymentReceiptA;
import com.lanmenex.swiffpay.activity.SS;
import com.lanmenex.swiffpay.activity.TranxTipsA;
import com.velsafen.gateway.GatewayServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Another app starts SS with its request in the extras; start-up runs behind the licence check,
 * Main takes the request, and the answer comes back to the calling app as SS's result.
 */
@RunWith(RobolectricTestRunner.class)
public class InterAppTest {
    static final String[] CARD = {"%B4111111111111111^BUYER/ANN^31121010000000000000?", ";4111111111111111=31121010000000000000?"};

    /** The device activated with the merchant code, staff Ann Lee on it. */
    @Before
    public void start() throws Exception {
        GatewayServer.start(0, 0).firstMerchant().settings.put("MultimerchantSupported", false);
        Main first = AppRun.activated();
        AppRun.annLinked(first);
        EmvSwipeController.swipe = CARD;
    }

    @Test
    public void saleForACallingApp() throws Exception {
        Intent back = sale("12.50");
        assertEquals("pay 0 12.50 INV-7", back.getStringExtra("command") + " " + back.getStringExtra("transaction_response_code")
                + " " + back.getStringExtra("amount") + " " + back.getStringExtra("ref1"));
        assertEquals("done", AppRun.gateway.payments.find(back.getStringExtra("transaction_ref")).status);
    }

    @Test
    public void voidForACallingApp() throws Exception {
        Intent sale = sale("20.00");
        String ref = sale.getStringExtra("transaction_ref");
        Main main = call("command", "void", "amount", "20.00", "original_transaction_number", sale.getStringExtra("transaction_number"), "original_transaction_ref", ref);
        Activity voidScreen = AppRun.next(main, InterAppTranxVoidA.class);
        assertTrue(AppRun.texts(voidScreen).contains("INV-7"));              // the sale's reference, read back from history
        voidScreen.findViewById(R.id.reader_continue).performClick();
        AppRun.staffPin(voidScreen);
        Activity receipt = AppRun.next(voidScreen, PaymentReceiptA.class);
        receipt.findViewById(R.id.skip_btn).performClick();
        AppRun.until(receipt::isFinishing, "the result screen closed");
        AppRun.result(voidScreen, receipt);
        Intent back = answer(main, voidScreen);
        assertEquals("void 0 20.00", back.getStringExtra("command") + " " + back.getStringExtra("transaction_response_code")
                + " " + back.getStringExtra("amount"));
        assertEquals("voided", AppRun.gateway.payments.find(ref).status);
    }

    @Test
    public void declinedSaleAndInvalidRequest() throws Exception {
        Main main = call("amount", "12.51");
        Activity receipt = pay(main);
        assertTrue(AppRun.texts(receipt).contains("(51) Insufficient funds"));
        receipt.findViewById(R.id.ok_btn).performClick();
        assertEquals("51", answer(main, receipt).getStringExtra("transaction_response_code"));

        main = call("ref1", "INV-8");   // no amount
        assertTrue(AppRun.texts(main).contains("Invalid request"));
        AppRun.press(AlertDialog.BUTTON_NEGATIVE);
        Intent back = answer(main, main);
        assertEquals("-941 INV-8", back.getStringExtra("transaction_response_code") + " " + back.getStringExtra("ref1"));

        main = call("command", "void", "amount", "5.00", "original_transaction_number", "000009", "original_transaction_ref", "T000000009");
        Activity voidScreen = AppRun.next(main, InterAppTranxVoidA.class);
        assertTrue(AppRun.texts(voidScreen).contains("Invalid request"));
        AppRun.press(AlertDialog.BUTTON_NEGATIVE);
        back = answer(main, voidScreen);
        assertEquals("void -941", back.getStringExtra("command") + " " + back.getStringExtra("transaction_response_code"));
    }

    /** A card sale the calling app asks for, as the cashier runs it; the answer the calling app gets. */
    Intent sale(String amount) throws Exception {
        Main main = call("amount", amount, "ref1", "INV-7");
        Activity receipt = pay(main);
        receipt.findViewById(R.id.skip_btn).performClick();
        return answer(main, receipt);
    }

    /** Continue on the card screen with the caller's amount, the staff PIN, no tip, the card; the result screen. */
    Activity pay(Main main) {
        main.findViewById(R.id.reader_continue).performClick();
        AppRun.staffPin(main);
        Activity tips = AppRun.next(main, TranxTipsA.class);
        tips.findViewById(R.id.no_tip_button).performClick();
        AppRun.until(tips::isFinishing, "tips");
        AppRun.result(main, tips);
        return AppRun.next(main, PaymentReceiptA.class);
    }

    /** The calling app's intent: SS by name, a source and the request. */
    Main call(String... extras) throws Exception {
        Intent call = new Intent(RuntimeEnvironment.getApplication(), SS.class).putExtra("source", "till");
        for (int i = 0; i < extras.length; i += 2) call.putExtra(extras[i], extras[i + 1]);
        AppRun.launch(call);
        Main main = AppRun.behindLicenceCheck();
        AppRun.behindAuthCheck();
        AppRun.settle();
        return main;
    }

    /** The result screen's answer goes back to Main, Main's to SS, and SS's to the calling app. */
    Intent answer(Main main, Activity screen) {
        AppRun.until(screen::isFinishing, "the screen closed");
        AppRun.result(main, screen);
        AppRun.until(main::isFinishing, "Main closed");
        AppRun.result(AppRun.ss.get(), main);
        SS ss = AppRun.ss.get();
        assertTrue(ss.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ss).getResultCode());
        return shadowOf(ss).getResultIntent();
    }
}
