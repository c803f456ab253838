package com.lanmenex.swiffpay.interapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bobekos.bobek.scanner.BarcodeView;
import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.AppRun;
import com.lanmenex.swiffpay.activity.BarcodeScannerA;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.PaymentReceiptA;
import com.lanmenex.swiffpay.activity.Redeem;
import com.lanmenex.swiffpay.activity.TranxTipsA;
import com.velsafen.gateway.GatewayServer;
import com.velsafen.gateway.Payments;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.History;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A loyalty member's card sale from the Card screen, part of it paid with points. */
@RunWith(RobolectricTestRunner.class)
public class RedemptionTest {
    static final String PAN = "4111111111111111";

    @Test
    public void redemptionOnACardSale() throws Exception {
        GatewayServer gw = GatewayServer.start(0, 0);
        gw.firstMerchant().settings.put("MultimerchantSupported", false).put("BarcodeScannerSupported", true);
        gw.payments.points.put(PAN, 500);   // a member with 500 points (50.00)
        Main main = AppRun.activated();
        AppRun.behindAuthCheck();
        AppRun.annLinked(main);
        EmvSwipeController.swipe = new String[]{"%B" + PAN + "^BUYER/ANN^31121010000000000000?", ";" + PAN + "=31121010000000000000?"};

        main.findViewById(R.id.title).performClick();   // the drawer, Card
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        AppRun.settle();
        AppRun.shown(main, R.id.barcode_scan).performClick();   // the bill's number from its barcode
        Activity scanner = AppRun.next(main, BarcodeScannerA.class);
        BarcodeView.scan(1, "INV-42");
        AppRun.until(scanner::isFinishing, "the scan");
        AppRun.result(main, scanner);
        assertEquals("INV-42", ((EditText) AppRun.shown(main, R.id.ref_1)).getText().toString());
        keys(main, R.id.btn_three, R.id.btn_zero, R.id.btn_doublezero, R.id.reader_continue);
        AppRun.staffPin(main);
        Activity tips = AppRun.next(main, TranxTipsA.class);
        tips.findViewById(R.id.no_tip_button).performClick();
        AppRun.until(tips::isFinishing, "tips");
        AppRun.result(main, tips);

        AppRun.until(() -> AppRun.texts(main).contains("Redeem points or pay $ 50.0 in full by card?"), "the points offered");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        Activity redeem = AppRun.next(main, Redeem.class);
        keys(redeem, R.id.btn_five, R.id.btn_five, R.id.reader_continue);   // 0.55: points go in whole units
        assertTrue(AppRun.texts(redeem).contains("The amount must be a multiple of 1."));
        keys(redeem, R.id.btn_back, R.id.btn_back);
        keys(redeem, R.id.btn_one, R.id.btn_zero, R.id.btn_doublezero, R.id.reader_continue);
        Activity receipt = AppRun.next(main, PaymentReceiptA.class);
        assertTrue(redeem.isFinishing());
        assertTrue(AppRun.texts(receipt).containsAll(List.of("Transaction approved", "Total", "$ 30.00", "Paid by card", "$ 20.00",
                "Points before", "500", "Points redeemed", "10.00", "Points awarded", "20", "Points balance", "420", "INV-42")));
        Payments.Txn sale = gw.payments.transactions("100001").get(0);
        assertEquals("pay 20.00 done", sale.command + " " + sale.amount + " " + sale.status);
        assertEquals(420, (int) gw.payments.points.get(PAN));
        List<History> rows = History.initWithCursor(DBModel.getInstance(main).getHistory());
        assertEquals(1, rows.size());   // one order: the sale asked about points is the one paid
        assertEquals("done 20.00 " + sale.orderInfo, rows.get(0).status + " " + rows.get(0).amount + " " + rows.get(0).order_info);
        assertTrue(rows.get(0).loyalty_json.contains("\"redemption\":\"10.00\""));
    }

    static void keys(Activity screen, int... ids) {
        for (int id : ids) AppRun.shown(screen, id).performClick();
        AppRun.settle();
    }
}
