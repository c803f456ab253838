package com.lanmenex.swiffpay.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bbpos.emvswipe.EmvSwipeController;
import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.AppRun;
import com.lanmenex.swiffpay.activity.HVDA;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.PaymentReceiptA;
import com.lanmenex.swiffpay.activity.SGVA;
import com.lanmenex.swiffpay.activity.SendingReceiptActivity;
import com.lanmenex.swiffpay.activity.SignatureBeforeReceipt;
import com.lanmenex.swiffpay.activity.TranxCaptureA;
import com.lanmenex.swiffpay.activity.TranxTipsA;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.contract.PaymentView;
import com.velsafen.gateway.GatewayServer;
import com.velsafen.gateway.Payments;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.History;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The card jobs from Main's drawer as a user runs them: amount, staff PIN, a card from the default
 * audio reader (bbpos), the gateway stand-in's answer, signature, receipt and history.
 */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    static final String[] SWIPE = {"%B4111111111111111^DOE/JOHN^27121010000000000000?", ";4111111111111111=27121010000000000000?"};
    static final String CHIP = "5A084111111111111111" + "5F2403271231" + "5F20084A4F484E20444F45" + "9F2608A1B2C3D4E5F60708" + "95050000008000" + "9B02E800";
    static final int CARD = 1, INSTALLMENT = 2, PREAUTH = 3, CASH_ADVANCE = 5, HISTORY = 7;
    Main main;

    /**
     * Activated with the merchant code, behind the auth library's check; staff Ann Lee linked and
     * logged in; the merchant asks the staff PIN for each transaction.
     */
    @Before
    public void start() throws Exception {
        GatewayServer.start(0, 0).firstMerchant().settings.put("AppAccessControl", 3).put("MultimerchantSupported", false);
        EmvSwipeController.swipe = null;
        EmvSwipeController.chip = null;
        main = AppRun.activated();
        assertEquals("Battery full", ((TextView) main.findViewById(R.id.battery_message)).getText().toString());   // each launch's reader heard
        AppRun.behindAuthCheck();
        AppRun.ss.get().onReceiveFGSLoginServerResponse(true);   // SS hears the auth library's login passed
        AppRun.annLinked(main);
        AppRun.staffPin(main);
    }

    @Test
    public void cardSale() {
        EmvSwipeController.swipe = SWIPE;
        open(CARD);
        pay("3000");
        Activity tips = AppRun.next(main, TranxTipsA.class);
        tips.findViewById(R.id.tip1percent_section).performClick();
        back(tips, main);
        sign(AppRun.next(main, SignatureBeforeReceipt.class), main);
        Activity receipt = AppRun.next(main, PaymentReceiptA.class);
        assertTrue(AppRun.texts(receipt).containsAll(List.of("Transaction approved", "$ 33.00", "$ 3.00", "$ 30.00", "DOE/JOHN")));
        receipt.findViewById(R.id.sign).performClick();
        Activity sgva = AppRun.next(receipt, SGVA.class);
        sign(sgva, null);
        Activity send = AppRun.next(sgva, SendingReceiptActivity.class);
        ((EditText) send.findViewById(R.id.email)).setText("jo@example.com");
        send.findViewById(R.id.send_btn).performClick();
        assertEquals("Transaction complete: Receipt for $ 33.00 Tip: $ 3.00 sent.", ok());
        back(send, sgva);
        back(sgva, receipt);
        back(receipt, main);

        History h = history().get(0);
        assertEquals("pay 33.00 3.00 done", h.type + " " + h.amount + " " + h.tip + " " + h.status);
        assertEquals("jo@example.com: receipt " + h.transaction_ref + " pay 33.00 USD done", last(AppRun.gateway.outbox));
        PaymentView card = (PaymentView) main.getFragmentManager().findFragmentByTag(AppConstants.paymentCardTag);
        assertEquals("2468", card.getStaffPin());   // the staff PIN that goes with the request
    }

    @Test
    public void installmentWithAChipCard() {
        EmvSwipeController.chip = CHIP;
        open(INSTALLMENT);
        ((Spinner) visible(R.id.schedule_spinner)).setSelection(1);
        ((Spinner) visible(R.id.plan_spinner)).setSelection(1);
        pay("2000");
        Activity receipt = AppRun.next(main, PaymentReceiptA.class);
        assertTrue(AppRun.texts(receipt).toString(), AppRun.texts(receipt).containsAll(List.of("Transaction approved", "$ 20.00", "JOHN DOE", "Months", "6", "Plan", "B", "4111xxxxxxxx1111")));
        History h = history().get(0);
        assertEquals("installment 6 B done VISA 4111xxxxxxxx1111", h.type + " " + h.installment_months + " " + h.installment_plan + " " + h.status + " " + h.card_type + " " + h.ccnum);
    }

    @Test
    public void preauthAndItsCapture() {
        EmvSwipeController.swipe = SWIPE;
        open(PREAUTH);
        pay("1500");
        Activity receipt = AppRun.next(main, PaymentReceiptA.class);
        receipt.findViewById(R.id.skip_btn).performClick();
        back(receipt, main);
        assertEquals("authorization done", history().get(0).type + " " + history().get(0).status);

        open(HISTORY);
        AppRun.until(() -> main.findViewById(android.R.id.list).isShown(), "the history list");   // hidden while History syncs
        ListView list = (ListView) visible(android.R.id.list);
        AppRun.until(() -> list.getCount() > 0, "the history rows");
        shadowOf(list).performItemClick(0);
        Activity detail = AppRun.next(main, HVDA.class);
        detail.findViewById(R.id.capture_btn).performClick();
        Activity capture = AppRun.next(detail, TranxCaptureA.class);
        capture.findViewById(R.id.reader_continue).performClick();
        AppRun.staffPin(capture);
        Activity captured = AppRun.next(capture, PaymentReceiptA.class);
        assertTrue(AppRun.texts(captured).containsAll(List.of("Transaction approved", "$ 15.00")));
        captured.findViewById(R.id.skip_btn).performClick();
        back(captured, capture);
        back(capture, detail);
        back(detail, main);

        History h = history().get(0);
        assertEquals("authorization captured", h.type + " " + h.status);
        List<Payments.Txn> ledger = AppRun.gateway.payments.transactions("100001");
        Payments.Txn preauth = ledger.get(ledger.size() - 2), confirm = last(ledger);
        assertEquals(h.transaction_ref, confirm.ref);
        assertEquals("authorization captured, authConfirm captured 15.00",
                preauth.command + " " + preauth.status + ", " + confirm.command + " " + confirm.status + " " + confirm.total());
    }

    @Test
    public void cashAdvance() {
        EmvSwipeController.swipe = SWIPE;
        open(CASH_ADVANCE);
        pay("2000");
        Activity receipt = AppRun.next(main, PaymentReceiptA.class);
        assertTrue(AppRun.texts(receipt).containsAll(List.of("Transaction approved", "Cash advance", "$ 20.00")));
        Payments.Txn t = last(AppRun.gateway.payments.transactions("100001"));
        assertEquals("pay 20.00 20.00", t.command + " " + t.total() + " " + t.cashAdvance);
        assertEquals("20.00", history().get(0).cash_advance_amount);
    }

    @Test
    public void emptyAmountReaderErrorAndDecline() {
        open(CARD);
        visible(R.id.reader_continue).performClick();
        assertEquals("Enter amount: Please enter an amount.", ok());

        EmvSwipeController.chip = "";   // a chip the reader cannot read
        payNoTip("1200");
        assertEquals("Error: The chip could not be read.", ok(AlertDialog.BUTTON_NEGATIVE));

        EmvSwipeController.chip = null;
        EmvSwipeController.swipe = new String[]{SWIPE[0].replace("^2712", "^2001"), SWIPE[1].replace("=2712", "=2001")};
        open(CARD);
        payNoTip("1200");
        Activity receipt = AppRun.next(main, PaymentReceiptA.class);
        assertTrue(AppRun.texts(receipt).containsAll(List.of("Transaction declined", "(54) Expired card")));
        assertEquals("pay declined", history().get(0).type + " " + history().get(0).status);

        EmvSwipeController.swipe = null;
        EmvSwipeController.chip = CHIP.replace("5F2403271231", "5F2403240630");   // a chip card that expired in June 2024
        open(CARD);
        payNoTip("1200");
        Activity chip = AppRun.next(main, PaymentReceiptA.class);
        assertTrue(AppRun.texts(chip).toString(), AppRun.texts(chip).containsAll(List.of("Transaction declined", "(54) Expired card")));

        EmvSwipeController.chip = CHIP;
        open(CARD);
        payNoTip("1200", R.id.num_nine, R.id.num_seven, R.id.num_five, R.id.num_three);   // not Ann's PIN: the gateway refuses its code
        Activity refused = AppRun.next(main, PaymentReceiptA.class);
        assertTrue(AppRun.texts(refused).toString(), AppRun.texts(refused).contains("(-818) Incorrect staff PIN"));
    }

    // ---------------------------------------------------------------- the user's steps

    void open(int drawerRow) {
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(drawerRow);
        AppRun.settle();
    }

    /** The amount on the keypad, Continue, then the staff PIN (Ann's, or the keys given). */
    void pay(String digits, int... pin) {
        int[] keys = {R.id.btn_zero, R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four, R.id.btn_five,
                R.id.btn_six, R.id.btn_seven, R.id.btn_eight, R.id.btn_nine};
        for (char c : digits.toCharArray()) visible(keys[c - '0']).performClick();
        visible(R.id.reader_continue).performClick();
        AppRun.staffPin(main, pin);
    }

    void payNoTip(String digits, int... pin) {
        pay(digits, pin);
        Activity tips = AppRun.next(main, TranxTipsA.class);
        tips.findViewById(R.id.no_tip_button).performClick();
        back(tips, main);
    }

    /** The view of that id on the payment screen shown (the others are hidden). */
    View visible(int id) {
        return AppRun.shown(main, id);
    }

    public static void sign(Activity pad, Activity caller) {
        View canvas = pad.findViewById(R.id.draw_canvas);
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
        pad.findViewById(R.id.sign_pad_done_btn).performClick();
        if (caller != null) back(pad, caller);
    }

    static String ok() {
        return ok(AlertDialog.BUTTON_POSITIVE);
    }

    /** Waits for a message, presses that button of it and gives its title and text. */
    static String ok(int button) {
        AppRun.until(() -> dialog() != null && ((AlertDialog) dialog()).getButton(button) != null, "a message");
        AlertDialog shown = (AlertDialog) dialog();
        shown.getButton(button).performClick();
        return shadowOf(shown).getTitle() + ": " + shadowOf(shown).getMessage();
    }

    /** The last message still showing. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) return shown.get(i);
        return null;
    }

    /** The finished screen's result goes back to the screen that started it. */
    public static void back(Activity child, Activity caller) {
        AppRun.until(child::isFinishing, child.getClass().getSimpleName() + " finished");
        AppRun.result(caller, child);
    }

    static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    List<History> history() {
        return History.initWithCursor(DBModel.getInstance(main).getHistory());
    }
}
