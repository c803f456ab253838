package com.lanmenex.swiffpay.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.AppRun;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.SS;
import com.lanmenex.swiffpay.activity.Staffpinform;
import com.lanmenex.swiffpay.adapters.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The program's start: the licence check, the drawer's screens, logout. */
@RunWith(RobolectricTestRunner.class)
public class StartAndDrawerTest {

    @Test
    public void startUpStopsAtTheLicenceCheckAndSaysSo() throws Exception {
        SS ss = AppRun.launch();
        assertTrue(AppRun.texts(ss).contains(ss.getString(R.string.error_initialize_sdk)));
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        Main main = AppRun.activated();                 // the gateway's merchant settings show every row
        String[] tags = {AppConstants.paymentCardTag, AppConstants.paymentInstallmentTag, AppConstants.paymentPreauthTag,
                AppConstants.paymentCashTag, AppConstants.cashAdvanceTag, AppConstants.paymentChequeTag, AppConstants.historyTag,
                AppConstants.settingsTag, AppConstants.helpTag, AppConstants.aboutTag};
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int row = 1; row <= tags.length; row++) {
            drawer.performItemClick(null, row, row);
            AppRun.settle();
            Fragment shown = main.getFragmentManager().findFragmentByTag(tags[row - 1]);
            assertTrue(tags[row - 1], drawer.getAdapter().isEnabled(row) && shown.isVisible() && shown.getView().isShown());
        }
    }

    @Test
    public void logoutAsksFirstThenReturnsToTheStaffLogin() throws Exception {
        Main main = AppRun.activated();
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, AppConstants.TransactionType.HISTORY.code, 0);
        drawer.performItemClick(null, AppConstants.TransactionType.LOGOUT.code, 0);
        AppRun.settle();
        assertTrue(AppRun.texts(main).contains(main.getString(R.string.logout_msg)));
        AppRun.press(AlertDialog.BUTTON_NEGATIVE);      // cancel: History stays
        assertTrue(main.getFragmentManager().findFragmentByTag(AppConstants.historyTag).isVisible());
        assertEquals(AppConstants.TransactionType.HISTORY.code, drawer.getCheckedItemPosition());

        drawer.performItemClick(null, AppConstants.TransactionType.LOGOUT.code, 0);
        AppRun.settle();
        AppRun.press(AlertDialog.BUTTON_POSITIVE);      // log out: the card screen asks for a staff login again
        assertTrue(main.getFragmentManager().findFragmentByTag(AppConstants.paymentCardTag).isVisible());
        Staffpinform login = (Staffpinform) AppRun.next(main, Staffpinform.class);
        assertTrue(login.getIntent().getBooleanExtra("login", false));
    }
}
