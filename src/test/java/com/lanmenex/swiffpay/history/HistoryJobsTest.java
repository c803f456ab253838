package com.lanmenex.swiffpay.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bbpos.emvswipe.EmvSwipeController;
import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.AppRun;
import com.lanmenex.swiffpay.activity.HVDA;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.PaymentReceiptA;
import com.lanmenex.swiffpay.activity.SGVA;
import com.lanmenex.swiffpay.activity.SignatureBeforeReceipt;
import com.lanmenex.swiffpay.activity.SendingReceiptActivity;
import com.lanmenex.swiffpay.activity.TranxRefundA;
import com.lanmenex.swiffpay.activity.TranxTipsA;
import com.lanmenex.swiffpay.activity.TranxVoidA;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.card.CardJobsTest;
import com.velsafen.gateway.GatewayServer;
import com.velsafen.gateway.Payments;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.GeoLocationInterfaceListener;
import com.velsafen.sdk.History;
import com.velsafen.sdk.SecurePreferences;
import com.velsafen.sdk.SettlementInterfaceListener;
import com.velsafen.sdk.TransactionInterfaceListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VerifyServerInterfaceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * History's jobs from Main's drawer, behind the licence check, on a device activated with the
 * merchant code. Sales to look at are made through the SDK call the app makes and stored as
 * TransactionController stores a result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HistoryJobsTest {
    static final String[] CARD = {"%B4111111111111111^BUYER/ANN^31121010000000000000?", ";4111111111111111=31121010000000000000?"};
    Main main;
    ListView list;
    Activity actionScreen;
    boolean voidSignature;

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void listSearchAndDetailPane() throws Exception {
        start();
        sale("12.00");
        String second = sale("7.50").get("transaction_ref");
        history();
        assertEquals(2, list.getCount());
        search(second);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        AppRun.settle();
        assertTrue(AppRun.texts(main).containsAll(Arrays.asList(second, "$ 7.50", "Void")));
        search("no such card");
        assertEquals(0, list.getCount());
        search("");
        assertEquals(2, list.getCount());
    }

    @Test
    public void exportWritesTheListedTransactions() throws Exception {
        start();
        AppRun.gateway.firstMerchant().settings.put("ExportTransHistory", true);   // the merchant turns export on
        String ref = sale("12.00").get("transaction_ref");
        // the app's next start takes the merchant's settings
        AppRun.launch();
        main = AppRun.behindLicenceCheck();
        history();
        String csv = AppRun.exported(main);
        assertTrue(csv, csv.contains("pay,done,0,\"Approved\",USD,\"12.00\"") && csv.contains(ref) && csv.contains(",CARD,"));
    }

    @Test
    public void voidFromHistory() throws Exception {
        voidSignature = true;   // the merchant asks a signature on voids
        start();
        String ref = sale("12.00").get("transaction_ref");
        history();
        Activity hvda = open(0);
        Activity receipt = voidIt(hvda, SignatureBeforeReceipt.class);   // the gateway asks the signature the void asked for
        assertTrue(AppRun.texts(receipt).containsAll(Arrays.asList("Void approved", "Sign")));
        receipt.findViewById(R.id.sign).performClick();
        Activity sgva = AppRun.next(receipt, SGVA.class);
        CardJobsTest.sign(sgva, null);
        Activity send = AppRun.next(sgva, SendingReceiptActivity.class);
        send.findViewById(R.id.skip_btn).performClick();
        CardJobsTest.back(send, sgva);
        CardJobsTest.back(sgva, receipt);
        backToHistory(receipt, hvda);
        List<Payments.Txn> ledger = AppRun.gateway.payments.transactions("100001");
        Payments.Txn signed = ledger.get(ledger.size() - 1);
        assertEquals("void signed", signed.command + (signed.signature.isEmpty() ? "" : " signed"));
        AppRun.until(() -> AppRun.texts(main).contains("Voided"), "the voided row");
        assertEquals("voided", AppRun.gateway.payments.find(ref).status);
        assertEquals("voided", rows().get(0).status);
    }

    @Test
    public void voidRefusedByTheGateway() throws Exception {
        start();
        String ref = sale("12.00").get("transaction_ref");
        history();
        Activity hvda = open(0);
        // The day's batch closes at the gateway after the status check and before the void goes out.
        Activity receipt = voidIt(hvda, () -> settleAtTheGateway());
        assertTrue(AppRun.texts(receipt).contains("Void declined"));
        receipt.findViewById(R.id.ok_btn).performClick();
        AppRun.result(actionScreen, receipt);
        assertFalse(actionScreen.isFinishing());
        assertEquals("settled", AppRun.gateway.payments.find(ref).status);
        assertEquals("done", rows().get(0).status);
    }

    @Test
    public void refundOfASettledSale() throws Exception {
        start();
        String ref = sale("12.00").get("transaction_ref");
        settleAtTheGateway();
        history();
        history();   // a visit with transactions listed syncs them with the gateway: the sale is settled
        AppRun.until(() -> "settled".equals(rows().get(0).status), "the settled sale");
        Activity hvda = open(0);
        hvda.findViewById(R.id.refund_btn).performClick();
        actionScreen = AppRun.next(hvda, TranxRefundA.class);
        EmvSwipeController.swipe = CARD;
        actionScreen.findViewById(R.id.reader_continue).performClick();
        AppRun.staffPin(actionScreen);
        Activity receipt = AppRun.next(actionScreen, PaymentReceiptA.class);
        assertTrue(AppRun.texts(receipt).contains("Refund approved"));
        receipt.findViewById(R.id.skip_btn).performClick();
        backToHistory(receipt, hvda);
        AppRun.until(() -> list.getCount() == 2, "the refund row");
        assertTrue(AppRun.texts(main).containsAll(Arrays.asList("$ -12.00", "Refund successful")));
        assertEquals("refunded", AppRun.gateway.payments.find(ref).status);
    }

    @Test
    public void receiptResentAsAChargeSlip() throws Exception {
        start();
        String ref = sale("12.00").get("transaction_ref");
        history();
        Activity hvda = open(0);
        shadowOf(hvda).clickMenuItem(R.id.receipt);
        Activity send = AppRun.next(hvda, SendingReceiptActivity.class);
        ((EditText) send.findViewById(R.id.email)).setText("ann@buyer.net");
        send.findViewById(R.id.send_btn).performClick();
        AppRun.until(send::isFinishing, "the receipt sent");
        assertTrue(AppRun.gateway.outbox.contains("ann@buyer.net: receipt " + ref + " pay 12.00 USD done"));
    }

    @Test
    public void statusOfAPendingSaleFromTheGateway() throws Exception {
        start();
        HashMap<String, String> lost = pay("12.00");   // kept pending by the SDK; its result never stored
        history();
        assertTrue(AppRun.texts(main).contains("Pending"));
        assertEquals("1", ((TextView) main.findViewById(R.id.title_badge_count)).getText().toString());
        Activity hvda = open(0);
        shadowOf(hvda).clickMenuItem(R.id.get_status);
        Activity receipt = AppRun.next(hvda, PaymentReceiptA.class);
        assertTrue(AppRun.texts(receipt).contains("Transaction approved"));
        assertEquals("done", rows().get(0).status);
        assertEquals(lost.get("transaction_ref"), rows().get(0).transaction_ref);
    }

    @Test
    public void settlementFromHistory() throws Exception {
        start();
        String ref = sale("12.00").get("transaction_ref");
        history();
        main.findViewById(R.id.settle_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.staff_pin)).setText("2468");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.until(() -> ShadowDialog.getLatestDialog() != dialog && AppRun.texts(main).contains("Settlement complete."), "settled");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        AppRun.until(() -> AppRun.texts(main).contains("Settled"), "the settled row");
        assertEquals("settled", AppRun.gateway.payments.find(ref).status);
        assertEquals(View.GONE, main.findViewById(R.id.settle_btn).getVisibility());
    }

    @Test
    public void autoSettlementCheckedAtStartUp() throws Exception {
        start();
        AppRun.gateway.firstMerchant().autoSettle = true;
        AppRun.launch();
        main = AppRun.behindLicenceCheck();
        AppRun.until(() -> "1".equals(prefs().getString("auto_settlement", "")), "the auto-settlement check");
        sale("12.00");
        history();
        long next = Long.parseLong(prefs().getString("next_settlement_time", "0")), now = System.currentTimeMillis();
        assertTrue(next > now && next <= now + 86400_000L);
    }

    @Test
    public void clearingTheHistoryReachesMain() throws Exception {
        start();
        pay("12.00");   // kept pending by the SDK; its result never stored
        history();
        View badge = main.findViewById(R.id.title_badge_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        main.findViewById(R.id.reset_btn).performClick();
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        AppRun.until(() -> list.getCount() == 0 && badge.getVisibility() == View.GONE, "an empty history");
        assertTrue(AppRun.texts(main).contains("No record"));
    }

    @Test
    public void exactTipOnASale() throws Exception {
        start();
        main.findViewById(R.id.title).performClick();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 4, 0);
        View cash = main.getFragmentManager().findFragmentByTag(AppConstants.paymentCashTag).getView();
        for (int id : new int[]{R.id.btn_one, R.id.btn_two, R.id.btn_zero, R.id.btn_zero}) cash.findViewById(id).performClick();
        cash.findViewById(R.id.reader_continue).performClick();
        Activity tips = AppRun.next(main, TranxTipsA.class);
        tips.findViewById(R.id.exact_tip_button).performClick();
        AlertDialog exact = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) exact.findViewById(R.id.tip)).setText("250");   // shown as 2.50
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        Intent sale = shadowOf(tips).getNextStartedActivity();   // on to the cash received screen
        assertEquals("250", sale.getStringExtra("tip"));
        assertEquals("14.50", sale.getStringExtra("total_amount"));
    }

    android.content.SharedPreferences prefs() {
        return new SecurePreferences(main);
    }

    void settleAtTheGateway() {
        Object[] out = new Object[1];
        HashMap<String, String> batch = new HashMap<>();
        batch.put("mid", "100001");
        batch.put("staff_pin", "2468");
        VelsafenInterface.getInstance().makeSettlement(main, listener(SettlementInterfaceListener.class, out), listener(VerifyServerInterfaceListener.class, out), batch);
        AppRun.until(() -> out[0] != null, "settlement");
    }

    // ---------------------------------------------------------------- steps

    /** From the program's start, behind the licence checks; the device activated with the merchant code, staff Ann Lee on it. */
    void start() throws Exception {
        GatewayServer.Merchant m = GatewayServer.start(0, 0).firstMerchant();
        m.autoSettle = false;
        m.settings.put("VoidSignature", voidSignature);
        main = AppRun.activated();
        AppRun.behindAuthCheck();
        AppRun.annLinked(main);
    }

    /** Drawer, History; the list as loaded. */
    void history() {
        main.findViewById(R.id.title).performClick();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 7, 0);
        list = main.findViewById(android.R.id.list);
        AppRun.until(() -> list.getCount() > 0, "history rows");
    }

    void search(String text) {
        ((SearchView) main.findViewById(R.id.search_view)).setQuery(text, true);
        AppRun.settle();
    }

    Activity open(int row) {
        list.performItemClick(null, row, 0);
        return AppRun.next(main, HVDA.class);
    }

    /** Void from the record's screen: status check, void screen, staff PIN, card; returns the result screen. */
    Activity voidIt(Activity hvda, Runnable... beforeSending) {
        return voidIt(hvda, null, beforeSending);
    }

    /** As voidIt, with the signature pad of that type signed before the result screen. */
    Activity voidIt(Activity hvda, Class<? extends Activity> signaturePad, Runnable... beforeSending) {
        hvda.findViewById(R.id.void_btn).performClick();
        actionScreen = AppRun.next(hvda, TranxVoidA.class);
        EmvSwipeController.swipe = CARD;
        for (Runnable r : beforeSending) r.run();
        actionScreen.findViewById(R.id.reader_continue).performClick();
        AppRun.staffPin(actionScreen);
        if (signaturePad != null) CardJobsTest.sign(AppRun.next(actionScreen, signaturePad), actionScreen);
        return AppRun.next(actionScreen, PaymentReceiptA.class);
    }

    /** Result screen, action screen, record screen back to History, as each finishes. */
    void backToHistory(Activity receipt, Activity hvda) {
        for (Activity[] step : new Activity[][]{{actionScreen, receipt}, {hvda, actionScreen}, {main, hvda}}) {
            AppRun.until(step[1]::isFinishing, "back from " + step[1].getClass().getSimpleName());
            AppRun.result(step[0], step[1]);
        }
    }

    List<History> rows() {
        return History.initWithCursor(DBModel.getInstance(main).getHistory());
    }

    /** A swiped card sale through the SDK call the app makes, stored as TransactionController stores its result. */
    HashMap<String, String> sale(String amount) {
        HashMap<String, String> r = pay(amount);
        r.put("type", "pay");
        r.putIfAbsent("status", "done");
        r.put("merchant_id", r.get("pg_mid"));
        new History(r).saveToDB(DBModel.getInstance(main).getDatabase(true));
        return r;
    }

    /** The sale through the SDK call the app makes; the SDK keeps it as pending until its result is stored. */
    HashMap<String, String> pay(String amount) {
        HashMap<String, String> m = new HashMap<>();
        String[] kv = {"command", "pay", "mid", "100001", "ccname", "ANN BUYER", "ccnum", "4111111111111111", "expiry_yyyy", "2031",
                "expiry_mm", "12", "currency_code", "USD", "amount", amount, "staff_pin", "", "mode", "swipe"};
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        Object[] out = new Object[1];
        VelsafenInterface.getInstance().makeTransaction(main, listener(TransactionInterfaceListener.class, out),
                listener(GeoLocationInterfaceListener.class, out), listener(VerifyServerInterfaceListener.class, out), m);
        AppRun.until(() -> out[0] != null, "sale result");
        @SuppressWarnings("unchecked") HashMap<String, String> r = (HashMap<String, String>) out[0];
        return r;
    }

    /** A listener that keeps the map its result call brings. */
    static <T> T listener(Class<T> type, Object[] out) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (a != null && a.length == 1 && a[0] instanceof HashMap) out[0] = a[0];
            return null;
        }));
    }
}
