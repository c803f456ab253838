package com.lanmenex.swiffpay.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bbpos.emvswipe.EmvSwipeController;
import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.AppRun;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.PaymentReceiptA;
import com.lanmenex.swiffpay.activity.StaffChangeResetA;
import com.lanmenex.swiffpay.activity.StaffDetailsActivity;
import com.lanmenex.swiffpay.activity.StaffManageA;
import com.lanmenex.swiffpay.activity.StaffPinManageA;
import com.lanmenex.swiffpay.activity.Staffpinform;
import com.lanmenex.swiffpay.activity.TranxTipsA;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.velsafen.sdk.VelsafenInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Staff linked to this device in Staff management (the auth library registers the account behind
 * its credential check, the gateway links it), then their login on the Card screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StaffTest {
    Main main;

    @Test
    public void staffMemberLinkedWithTheirPinLogsIn() throws Exception {
        StaffManageA manage = staffManagement();
        assertEquals(manage.getString(R.string.error_retry), link(manage, "Ann Lee", "0000"));     // not Ann's PIN
        assertEquals(manage.getString(R.string.link_success), link(manage, "Ann Lee", "2468"));
        manage.finish();

        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, AppConstants.TransactionType.LOGOUT.code, 0);
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        Staffpinform login = (Staffpinform) AppRun.next(main, Staffpinform.class);
        AppRun.until(() -> "Ann Lee".equals(((Spinner) login.findViewById(R.id.staff_spinner)).getSelectedItem()), "Ann listed");
        com.vellero.config.AppConstants.activated = false;          // as at the next start: the credential check refuses
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pin(login);
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before, "the answer");
        assertEquals("(-1) " + login.getString(R.string.error_fgs_others), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        com.vellero.config.AppConstants.activated = true;           // behind it
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        pin(login, R.id.num_nine, R.id.num_seven, R.id.num_five, R.id.num_three);   // not Ann's: the gateway refuses its code
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != refused, "the refusal");
        assertEquals("Incorrect staff PIN", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        pin(login);
        ListView merchants = login.findViewById(R.id.merchantlistview);
        AppRun.until(() -> merchants.isShown() && merchants.getCount() == 2, "the merchant list");
        assertTrue(PaymentUtils.isCardMode());                      // the staff session runs
        merchants.performItemClick(merchants.getAdapter().getView(1, null, merchants), 1, 1);
        assertEquals("Harbour Deli", shadowOf(login).getResultIntent().getStringExtra("selected_merchant_name"));
        AppRun.result(main, login);
        assertEquals("Harbour Deli", ((TextView) main.findViewById(R.id.title)).getText().toString());

        EmvSwipeController.swipe = new String[]{"%B4111111111111111^DOE/JOHN^31121010000000000000?", ";4111111111111111=31121010000000000000?"};
        drawer.performItemClick(null, AppConstants.TransactionType.CARD.code, 0);   // a sale for the chosen merchant
        AppRun.settle();
        for (int key : new int[]{R.id.btn_one, R.id.btn_one, R.id.btn_two, R.id.btn_zero, R.id.reader_continue})
            AppRun.shown(main, key).performClick();
        Activity tips = AppRun.next(main, TranxTipsA.class);
        tips.findViewById(R.id.no_tip_button).performClick();
        AppRun.result(main, tips);
        Activity receipt = AppRun.next(main, PaymentReceiptA.class);
        assertTrue(AppRun.texts(receipt).containsAll(List.of("Harbour Deli", "100002")));
        assertEquals("11.20", AppRun.gateway.payments.transactions("100002").get(0).amount.toPlainString());
    }

    @Test
    public void linkedStaffMembersPinIsResetAndChanged() throws Exception {
        StaffManageA manage = staffManagement();
        link(manage, "Ben Ortiz", "1122");
        manage.finish();
        main.findViewById(R.id.staffpin_management_section).performClick();
        StaffPinManageA pins = (StaffPinManageA) AppRun.next(main, StaffPinManageA.class);
        ListView list = pins.findViewById(R.id.stafflistview);
        AppRun.until(() -> list.getAdapter() != null && list.getCount() > 0, "the linked staff");
        int row = row(list, "Ben Ortiz");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        StaffChangeResetA ben = (StaffChangeResetA) AppRun.next(pins, StaffChangeResetA.class);

        ben.findViewById(R.id.reset_staff_section).performClick();
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        AppRun.until(() -> AppRun.texts(ben).contains(ben.getString(R.string.request_successful)), "the reset");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        String sent = AppRun.gateway.outbox.get(AppRun.gateway.outbox.size() - 1), pin = sent.substring(sent.length() - 4);
        assertEquals("ben@harbour.example: Your staff PIN is " + pin, sent);
        assertEquals(ben.getString(R.string.old_staff_pin_error_3), change(ben, R.id.change_staff_section, pin.equals("0000") ? "1111" : "0000", "4321", "4321"));
        assertEquals(ben.getString(R.string.change_successful), change(ben, R.id.change_staff_section, pin, "4321", "4321"));

        // StaffDetailsActivity, which StaffPinManageA opens with a user's detail (nothing asks for one)
        VelsafenInterface.getInstance().getUserDetail(pins, pins, new HashMap<>(Map.of("user_id", "1", "device_nonce", "90")));
        StaffDetailsActivity details = (StaffDetailsActivity) AppRun.next(pins, StaffDetailsActivity.class);
        assertEquals(details.getString(R.string.confirm_staff_pin_error_1, 4), change(details, R.id.change_staff_pin, "4321", "1234", "9999"));
    }

    /** Opens the PIN-change dialog by its row; returns the answer to the old PIN, the new one and its confirmation. */
    static String change(Activity screen, int row, String old, String pin, String confirm) {
        screen.findViewById(row).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.staff_pin_old)).setText(old);
        ((EditText) d.findViewById(R.id.staff_pin_confirm)).setText(confirm);
        String shown = MerchantTest.answer(R.id.staff_pin_new, pin);
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        return shown;
    }

    @Test
    public void addingAnAccountStopsAtTheAuthLibrarysCredentialCheck() throws Exception {
        StaffManageA manage = staffManagement(false);
        assertEquals(manage.getString(R.string.error_add_account), link(manage, "Ann Lee", "2468"));
    }

    StaffManageA staffManagement() throws Exception {
        return staffManagement(true);
    }

    /** Behind the licence check (and the auth library's), Settings unlocked with the merchant PIN, then Staff management. */
    StaffManageA staffManagement(boolean behindAuthCheck) throws Exception {
        main = AppRun.activated();
        if (behindAuthCheck)
            AppRun.behindAuthCheck();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, AppConstants.TransactionType.SETTINGS.code, 0);
        AppRun.settle();
        main.findViewById(R.id.staff_management_section).performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.merchant_pin)).setText("1357");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        AppRun.until(() -> main.findViewById(R.id.staff_management_label).isEnabled(), "settings unlocked");
        main.findViewById(R.id.staff_management_section).performClick();
        return (StaffManageA) AppRun.next(main, StaffManageA.class);
    }

    /** Ann's PIN, or the keys given. */
    static void pin(Activity login, int... keys) {
        for (int key : keys.length > 0 ? keys : new int[]{R.id.num_two, R.id.num_four, R.id.num_six, R.id.num_eight})
            login.findViewById(key).performClick();
    }

    static int row(ListView list, String name) {
        int row = 0;
        while (!name.equals(((TextView) list.getAdapter().getView(row, null, list).findViewById(android.R.id.text1)).getText().toString()))
            row++;
        return row;
    }

    /** Taps the staff member's row, enters the PIN in the add-staff dialog and returns the answer shown. */
    static String link(Activity manage, String name, String pin) {
        ListView list = manage.findViewById(R.id.stafflistview);
        AppRun.until(() -> list.getAdapter() != null && list.getCount() >= 2, "the staff list");
        int row = row(list, name);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before, "the add-staff dialog");
        return MerchantTest.answer(R.id.staff_pin, pin);
    }
}
