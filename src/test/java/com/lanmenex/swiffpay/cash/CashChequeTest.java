package com.lanmenex.swiffpay.cash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.AppRun;
import com.lanmenex.swiffpay.activity.ActivationViewA;
import com.lanmenex.swiffpay.activity.BarcodeScannerA;
import com.lanmenex.swiffpay.activity.HVDA;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.TranxCashA;
import com.lanmenex.swiffpay.activity.TranxRefundCashCheque;
import com.lanmenex.swiffpay.activity.TranxTipsA;
import com.lanmenex.swiffpay.adapters.AppConstants.TransactionType;
import com.velsafen.gateway.Payments.Txn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;
import java.util.List;

/**
 * Cash and cheque sales from Main's drawer (keypad, tips, cash received, barcode-scanned cheque
 * number) to the gateway stand-in, the result and history; a cheque refund from its history entry;
 * the mistakes the screens check.
 */
@RunWith(RobolectricTestRunner.class)
public class CashChequeTest {

    @Test
    public void cashSaleWithTip() throws Exception {
        Main main = merchant("ExportTransHistory", true);
        drawer(main, TransactionType.CASH);
        tap(main, R.id.btn_one, R.id.btn_two, R.id.btn_five, R.id.btn_zero, R.id.reader_continue);
        Activity tips = AppRun.next(main, TranxTipsA.class);
        tap(tips, R.id.tip1percent_section);                              // 10 %: 1.25 on 12.50
        TranxCashA cash = (TranxCashA) AppRun.next(tips, TranxCashA.class);
        tap(cash, R.id.reader_none);                                      // nothing received yet
        assertTrue(AppRun.texts(cash).contains("The amount is not correct."));
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        tap(cash, R.id.btn_one, R.id.btn_five, R.id.btn_doublezero);
        AppRun.until(() -> AppRun.texts(cash).contains("1.25"), "the change");
        tap(cash, R.id.reader_continue);
        AppRun.until(() -> AppRun.texts(cash).contains("Payment of $ 13.75 recorded, $ 1.25 with tip."), "the result");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(cash.isFinishing());

        Txn t = last();
        assertEquals("pay cash 13.75 1.25 settled", t.command + " " + t.mode + " " + t.amount + " " + t.tip + " " + t.status);
        drawer(main, TransactionType.HISTORY);
        AppRun.until(() -> AppRun.texts(main).containsAll(List.of("$ 13.75", "Cash", "Settled")), "the sale in history");
        drawer(main, TransactionType.HISTORY);   // a visit with the sale listed syncs it with the gateway
        AppRun.until(() -> AppRun.texts(main).contains("$ 13.75"), "the synced sale");
        assertFalse(AppRun.texts(main).contains("Refunded"));
        assertTrue(AppRun.texts(main).contains("Settled"));
        String csv = AppRun.exported(main);
        assertTrue(csv, csv.contains(",CASH,"));   // the synced sale keeps its mode
    }

    @Test
    public void chequeSaleWithScannedChequeNumber() throws Exception {
        Main main = chequeMerchant();
        sellCheque(main);
        Txn t = last();
        assertEquals("pay cheque 20.00 settled", t.command + " " + t.mode + " " + t.amount + " " + t.status);
        drawer(main, TransactionType.HISTORY);
        AppRun.until(() -> AppRun.texts(main).containsAll(List.of("$ 20.00", "Cheque", "Settled")), "the sale in history");
    }

    @Test
    public void refundOfAChequeSaleFromHistory() throws Exception {
        Main main = chequeMerchant();
        sellCheque(main);
        drawer(main, TransactionType.HISTORY);
        AppRun.until(() -> AppRun.texts(main).contains("Settled"), "the sale in history");   // the list loads in the background
        ListView rows = (ListView) AppRun.shown(main, android.R.id.list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        HVDA detail = (HVDA) AppRun.next(main, HVDA.class);
        assertTrue(AppRun.texts(detail).contains("001234"));
        tap(detail, R.id.cash_refund_btn);
        TranxRefundCashCheque tooMuch = (TranxRefundCashCheque) AppRun.next(detail, TranxRefundCashCheque.class);
        ((EditText) AppRun.shown(tooMuch, R.id.ref_1)).setText("001234");
        tap(tooMuch, R.id.btn_zero, R.id.reader_continue);                    // 200.00: more than the sale
        AppRun.until(() -> AppRun.texts(tooMuch).contains("Error 13"), "the declined refund");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        AppRun.result(detail, tooMuch);
        assertFalse(detail.isFinishing());                                   // the sale stays open: nothing was refunded
        tap(detail, R.id.cash_refund_btn);
        TranxRefundCashCheque refund = (TranxRefundCashCheque) AppRun.next(detail, TranxRefundCashCheque.class);
        ((EditText) AppRun.shown(refund, R.id.ref_1)).setText("001234");        // the refund asks for the cheque number again
        tap(refund, R.id.reader_continue);
        AppRun.until(() -> AppRun.texts(refund).contains("Refund of $ 20.00 recorded."), "the refund result");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        AppRun.result(detail, refund);
        assertTrue(detail.isFinishing());

        Txn t = last();
        assertEquals("refund cheque 20.00 done", t.command + " " + t.mode + " " + t.amount + " " + t.status);
        drawer(main, TransactionType.HISTORY);
        AppRun.until(() -> AppRun.texts(main).containsAll(List.of("$ -20.00", "Refund successful")), "the refund in history");
    }

    @Test
    public void missingAmountAndChequeNumberGiveTheirMessages() throws Exception {
        Main main = chequeMerchant();
        int before = AppRun.gateway.payments.transactions("100001").size();
        drawer(main, TransactionType.CASH);
        tap(main, R.id.reader_continue);
        assertTrue(AppRun.texts(main).containsAll(List.of("Enter amount", "Please enter an amount.")));
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        drawer(main, TransactionType.CHEQUE);
        tap(main, R.id.btn_two, R.id.btn_zero, R.id.reader_continue);
        assertTrue(AppRun.texts(main).contains("Please fill in the required fields."));
        assertEquals(before, AppRun.gateway.payments.transactions("100001").size());
    }

    /** The merchant's seeded settings: the gateway outlives a test (one per JVM), so they are put back after it. */
    private static JSONObject seeded;

    @After
    public void seededSettings() throws Exception {
        for (Iterator<String> k = seeded == null ? null : seeded.keys(); k != null && k.hasNext(); ) {
            String key = k.next();
            AppRun.gateway.firstMerchant().settings.put(key, seeded.get(key));
        }
        seeded = null;
    }

    /** A merchant that asks for the cheque number (required ref 1) and scans it. */
    private static Main chequeMerchant() throws Exception {
        return merchant("Ref1Name", "Cheque no.", "UseRef1", 2, "BarcodeScannerSupported", true);
    }

    /** The merchant's gateway settings (names and values in turn), then the device activated. */
    private static Main merchant(Object... settings) throws Exception {
        AppRun.launch();
        seeded = new JSONObject(AppRun.gateway.firstMerchant().settings.toString());
        for (int i = 0; i < settings.length; i += 2)
            AppRun.gateway.firstMerchant().settings.put((String) settings[i], settings[i + 1]);
        Main main = AppRun.behindLicenceCheck();
        ActivationViewA a = (ActivationViewA) AppRun.next(main, ActivationViewA.class);
        ((EditText) a.findViewById(R.id.activation_code)).setText("MRCH1001");
        tap(a, R.id.activate_button);
        AppRun.until(() -> AppRun.texts(a).contains(a.getString(R.string.activate_success)), "the device activated");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        AppRun.result(main, a);
        return main;
    }

    /** 20.00 keyed, the cheque number scanned, no tip, confirmed: the result shown and closed. */
    private static void sellCheque(Main main) {
        drawer(main, TransactionType.CHEQUE);
        tap(main, R.id.btn_two, R.id.btn_zero, R.id.btn_doublezero, R.id.barcode_scan);
        BarcodeScannerA scanner = (BarcodeScannerA) AppRun.next(main, BarcodeScannerA.class);
        com.bobekos.bobek.scanner.BarcodeView.scan(1, "001234");
        AppRun.until(scanner::isFinishing, "the scan");
        AppRun.result(main, scanner);
        assertEquals("001234", ((EditText) AppRun.shown(main, R.id.ref_1)).getText().toString());
        tap(main, R.id.reader_continue);
        Activity tips = AppRun.next(main, TranxTipsA.class);
        tap(tips, R.id.no_tip_button);
        TranxCashA cheque = (TranxCashA) AppRun.next(tips, TranxCashA.class);
        tap(cheque, R.id.reader_continue);
        AppRun.until(() -> AppRun.texts(cheque).contains("Payment of $ 20.00 recorded."), "the result");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        AppRun.result(tips, cheque);
        AppRun.result(main, tips);
    }

    private static Txn last() {
        List<Txn> all = AppRun.gateway.payments.transactions("100001");
        return all.get(all.size() - 1);
    }

    private static void drawer(Main main, TransactionType section) {
        main.findViewById(R.id.title).performClick();
        AppRun.settle();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, section.code, section.code);
        AppRun.settle();
    }

    /** Taps each view, the one shown with its id (Main holds a keypad per section), and lets key tasks run. */
    private static void tap(Activity a, int... ids) {
        for (int id : ids) {
            AppRun.shown(a, id).performClick();
            AppRun.settle();
        }
    }
}
