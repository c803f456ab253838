package com.lanmenex.swiffpay.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.AppRun;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.SettingMerchantA;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.settings.MerchantPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The merchant PIN and the merchant's own settings, from the Settings screen (locked, as the gateway has it). */
@RunWith(RobolectricTestRunner.class)
public class MerchantTest {
    Main main;

    @Test
    public void merchantPinOpensTheMerchantSettingsWhereItIsChanged() throws Exception {
        settings();
        main.findViewById(R.id.merchant_name_label).performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.merchant_pin)).setText("1357");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        AppRun.until(() -> main.findViewById(R.id.staff_management_label).isEnabled(), "settings unlocked");
        main.findViewById(R.id.merchant_name_label).performClick();
        SettingMerchantA merchant = (SettingMerchantA) AppRun.next(main, SettingMerchantA.class);
        assertEquals(View.VISIBLE, merchant.findViewById(R.id.settle_section).getVisibility());  // this device settles

        merchant.findViewById(R.id.merchant_pin_section).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.merchant_pin_old)).setText("1357");
        ((EditText) d.findViewById(R.id.merchant_pin_confirm)).setText("2468");
        assertEquals("Merchant PIN changed", answer(R.id.merchant_pin_new, "2468"));
        assertEquals("2468", AppRun.gateway.firstMerchant().pin);
    }

    @Test
    public void threeWrongMerchantPinsBlockTheApp() throws Exception {
        settings();
        for (int i = 1; i <= 3; i++) {
            main.findViewById(R.id.staff_management_section).performClick();
            String shown = answer(R.id.merchant_pin, "9999");
            assertEquals(i < 3 ? "Incorrect merchant PIN" : main.getString(R.string.error_application_block), shown);
            assertEquals(i, new MerchantPreferences(main).currentPinEnter);
            AppRun.press(i < 3 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        }
        assertTrue(main.isFinishing());                                           // Close ends the app
    }

    void settings() throws Exception {
        main = AppRun.activated();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, AppConstants.TransactionType.SETTINGS.code, 0);
        AppRun.settle();
    }

    /** Types the PIN into the dialog showing, presses its positive button and returns the answer shown. */
    static String answer(int field, String pin) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(field)).setText(pin);
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != d && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "the answer");
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
