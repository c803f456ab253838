package com.lanmenex.swiffpay.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.AppRun;
import com.lanmenex.swiffpay.activity.ActivationViewA;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.Staffpinform;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.VelsafenInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Device activation from the Card screen of an unactivated device. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    Main main;
    ActivationViewA screen;

    @Test
    public void merchantCodeActivatesTheDeviceThenStaffLogIn() throws Exception {
        main = AppRun.activated();
        assertTrue(VelsafenInterface.getInstance().isActivated(main));
        assertEquals("Harbour Cafe", MerchantPreferences.getDefaultMerchantName());
        assertTrue(MerchantPreferences.isInstallmentSupported());               // the gateway's merchant settings are kept
        Staffpinform login = (Staffpinform) AppRun.next(main, Staffpinform.class);
        assertEquals(1, login.getIntent().getIntExtra("screen_type", -1));      // merchant list and staff login
        assertTrue(main.getFragmentManager().findFragmentByTag(AppConstants.settingsTag).isVisible());
    }

    @Test
    public void wrongEmptyAndBlockedCodesGiveTheirMessages() throws Exception {
        open();
        assertEquals(screen.getString(R.string.error_activation_length), enter(""));
        assertEquals("Invalid activation code", enter("WRONG123"));
        assertEquals(screen.getString(R.string.alert_activation_device_block), enter("BLCK1001"));
        assertFalse(VelsafenInterface.getInstance().isActivated(screen));
    }

    @Test
    public void authLibraryInitAndItsCodesStopAtItsCredentialCheck() throws Exception {
        open();
        AppRun.until(() -> "sdk-swiffpay".equals(com.vellero.config.AppConstants.appId), "the auth library's init");
        assertEquals("Invalid activation code", enter("FGSA1001"));     // the auth library refuses, the gateway has no such merchant code
        assertFalse(VelsafenInterface.getInstance().isMerchantCode(screen));
        screen.findViewById(R.id.contact_support).performClick();     // back to the unactivated Card screen
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        AppRun.result(main, screen);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, AppConstants.TransactionType.SETTINGS.code, 0);
        ((EditText) main.findViewById(R.id.activation_code)).setText("FGSA1002");
        main.findViewById(R.id.activate_btn).performClick();
        assertTrue(AppRun.texts(main).contains(main.getString(R.string.error_fgs_init_failed)));
    }

    @Test
    public void activateLaterClosesTheApp() throws Exception {
        open();
        screen.findViewById(R.id.activate_later).performClick();
        assertTrue(AppRun.texts(screen).contains(screen.getString(R.string.activate_later)));
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        AppRun.result(main, screen);
        assertTrue(screen.isFinishing() && main.isFinishing());
    }

    @Test
    public void contactSupportKeepsTheCardScreenWithoutLogin() throws Exception {
        open();
        screen.findViewById(R.id.contact_support).performClick();
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("contactSupport", false));
        AppRun.result(main, screen);
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    void open() throws Exception {
        AppRun.launch();
        main = AppRun.behindLicenceCheck();
        screen = (ActivationViewA) AppRun.next(main, ActivationViewA.class);
    }

    /** Types the code, presses Activate and returns the message that answers it, closing it. */
    String enter(String code) {
        ((EditText) screen.findViewById(R.id.activation_code)).setText(code);
        screen.findViewById(R.id.activate_button).performClick();
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "an answer");
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        return message;
    }
}
