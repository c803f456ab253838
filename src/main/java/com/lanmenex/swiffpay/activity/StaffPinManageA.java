/*
 * Lists the staff users and opens a PIN change or reset screen for the tapped one. onResume asks
 * VelsafenInterface for the users linked with the device, using a fresh nonce. onReceiveUserList
 * stores the result in AppConstants.users and fills the ListView, passing no linked-ID list to the
 * adapter. A tap shows progress and starts StaffChangeResetA with the user's id and names; the
 * progress stays up until the reload on the next onResume hides it.
 */
package com.lanmenex.swiffpay.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.c;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.adapters.StaffListAdapter;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.DeviceInfo;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VelsafenInterfaceListener;
import com.velsafen.sdk.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class StaffPinManageA extends c implements  VelsafenInterfaceListener
{

    private ListView staffList;
    /**
     * Rebuilt on every onResume; here it only supplies the nonce for the list request.
     */
    private MerchantPreferences config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.staffmanagementview_pin);
        PaymentUtils.setActionBarTitle(this, getResources().getString(R.string.staff_setting_label));

        staffList = (ListView) findViewById(R.id.stafflistview);

    }


    /**
     * Only the home item is handled, by closing the screen; anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the buttons on the action bar, only support home button
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        config = new MerchantPreferences(this);
        // After a tap, the progress shown by the handler is still up when this screen resumes, so
        // it is not shown a second time; the reload's callback then hides it.
        if (!PaymentUtils.isProgressShowing())
            PaymentUtils.showProgress(this);
        // Cleared so stale rows cannot be tapped while the list reloads.
        staffList.setAdapter(null);
        VelsafenInterface.getInstance().getUsersLinkedWithDevice(this, this, String.valueOf(config.nextNonce()));
        // Portrait is forced before Honeycomb or wherever is_tablet is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();


    }

    @Override
    public void onReceiveSSLError(int reason) {
        PaymentUtils.hideProgress();
        PaymentUtils.showAlert(StaffPinManageA.this, "", PaymentUtils.getSslErrorMessage(
                StaffPinManageA.this, reason));
    }
    @Override
    public void onReceiveChangeUserPin(String responseCode, String message) {

    }

    @Override
    public void onReceiveUserDetail(String responseCode, String message, UserInfo user) {
        // On "0" StaffDetailsActivity opens with the user's id under request code 1; a failure
        // message is shown only when no progress indicator is reported as showing.
        PaymentUtils.hideProgress();
        if (responseCode.equals("0")) {
            final String userID = user.userid;
            Intent staffChangeResetActivity = new Intent(StaffPinManageA.this, StaffDetailsActivity.class);

            staffChangeResetActivity.putExtra("user_id", userID);
            startActivityForResult(staffChangeResetActivity, 1);
        } else {
            if (!PaymentUtils.isProgressShowing()) {
                PaymentUtils.showAlert(this, "", message);
            }
        }
    }

    @Override
    public void onReceiveUserList(String responseCode, String message,
                                  ArrayList<UserInfo> userList) {
        // The list goes into AppConstants.users even on failure, and tap positions index into it,
        // so it must match the adapter's rows.
        PaymentUtils.hideProgress();
        String log = responseCode + " " + message;
        AppConstants.users = userList;
        if (responseCode.equals("0")) {
            staffList.setAdapter(new StaffListAdapter(StaffPinManageA.this, userList, null));
            staffList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // show user details
                    PaymentUtils.showProgress(StaffPinManageA.this);
                    final UserInfo user = AppConstants.users.get(position);
                    Intent staffChangeResetActivity = new Intent(StaffPinManageA.this, StaffChangeResetA.class);

                    staffChangeResetActivity.putExtra("user_id", user.userid);
                    staffChangeResetActivity.putExtra("first_name", user.firstname);
                    staffChangeResetActivity.putExtra("last_name", user.lastname);


                    startActivity(staffChangeResetActivity);

                }
            });
        } else {
            // Errors are shown only when no progress is reported as showing: "-7" gives the
            // connection error string, and any other code gives the server's message.
            if (!PaymentUtils.isProgressShowing()) {
                if (responseCode.equals("-7"))
                    PaymentUtils.showAlert(this, "", getResources()
                            .getString(R.string.error_connection));
                else
                    PaymentUtils.showAlert(this, "", message);
            }
        }
    }

    /**
     * These callbacks have empty bodies, so this screen ignores those responses.
     */
    @Override
    public void onReceiveCreateDevice(String responseCode, String message) {

    }

    @Override
    public void onReceiveCheckAutoSettlement(HashMap<String, String> result) {

    }

    @Override
    public void onReceiveCheckMerchantResult(String responseCode, String message) {

    }

    @Override
    public void onReceiveDeviceDetail(String responseCode, String message, DeviceInfo device) {

    }

    @Override
    public void onReceiveEditUser(String responseCode, String message) {

    }

    @Override
    public void onReceiveDeviceList(String responseCode, String message, ArrayList<DeviceInfo> deviceList) {

    }

    @Override
    public void onReceiveEditDevice(String responseCode, String message) {

    }

    @Override
    public void onReceiveCreateUser(String responseCode, String message, String userID, String fgsID) {

    }

    @Override
    public void onReceiveChangeMerchantPin(String responseCode, String message) {

    }

    @Override
    public void onReceiveLinkedUserList(String responseCode, String message, ArrayList<String> userIds) {

    }

    @Override
    public void onReceiveResendUserPin(String responseCode, String message) {

    }
}
