/*
 * Lists staff users, marks which are already linked, and lets the merchant link one to this device
 * under a PIN. onResume fetches the linked user IDs; that callback fetches the full user list,
 * which fills the ListView. Tapping a row whose icon_link view is GONE requests that user's
 * detail, which opens a PIN dialog. Confirming runs a chain of calls: LinkDeviceAllowed, then
 * addAccount, then, once READ_PHONE_STATE is held, LinkDevice. The fields staffName, fgsUserId,
 * staffPin and pendingUserId carry the chosen user across these callbacks, and AppConstants.users
 * holds the list that row positions index into.
 */
package com.lanmenex.swiffpay.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.c;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellero.auth.FGAccountList;
import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.LabelDbHelper;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.adapters.StaffListAdapter;
import com.lanmenex.swiffpay.permission.PermissionRequester;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.DeviceInfo;
import com.velsafen.sdk.Vellero;
import com.velsafen.sdk.LinkDeviceAllowedInterfaceListener;
import com.velsafen.sdk.LinkDeviceInterfaceListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VelsafenInterfaceListener;
import com.velsafen.sdk.UserInfo;
import com.velsafen.sdk.VerifyServerInterfaceListener;

import java.util.ArrayList;
import java.util.HashMap;

public class StaffManageA extends c implements LinkDeviceAllowedInterfaceListener, LinkDeviceInterfaceListener,
        VelsafenInterfaceListener, VerifyServerInterfaceListener {

    private ListView staffList;
    /**
     * IDs of users already linked, set by onReceiveLinkedUserList and handed to every
     * StaffListAdapter built here; a successful link appends pendingUserId so the rebuilt adapter
     * receives it.
     */
    private ArrayList<String> linkedUserIds;
    /**
     * userid from the most recent successful detail response; opening another user's dialog
     * overwrites it, so it names whoever was shown last.
     */
    private String pendingUserId;
    /**
     * Rebuilt on every onResume; supplies the nonces, merchantId and fgsLimitOne read by the
     * requests and the PIN dialog.
     */
    MerchantPreferences config;
    private PermissionRequester permissionChecker;

    /**
     * These three are copied from the dialog when a PIN of valid length is confirmed, because the
     * later callbacks cannot reach the dialog's locals; they stay set until the next confirmation.
     */
    String staffName;
    String staffPin;
    String fgsUserId;

    private LinearLayout createStaffButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.staffmanagementview);
        PaymentUtils.setActionBarTitle(this, getResources().getString(R.string.staff_management_label));

        staffList = (ListView) findViewById(R.id.stafflistview);
        createStaffButton = (LinearLayout) findViewById(R.id.create_staff_btn);
    }

    /**
     * Only the action bar home item is handled here; it closes the screen, and every other item
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Built before the nonce call below, so that call and all later callbacks read current
        // merchant settings.
        config = new MerchantPreferences(this);

        // The progress stays visible across both list requests; it is hidden by an error in
        // onReceiveLinkedUserList or by onReceiveUserList.
        PaymentUtils.showProgress(this);
        // Clearing the adapter removes stale rows, so nothing can be tapped while the lists
        // reload.
        staffList.setAdapter(null);
        VelsafenInterface.getInstance().getLinkedUserList(this, this, String.valueOf(config
                        .nextNonce())

        );
        // Portrait is forced before Honeycomb or on any device whose is_tablet resource is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();


    }

    @Override
    public void onReceiveSSLError(int reason) {
        PaymentUtils.hideProgress();
        PaymentUtils.showAlert(StaffManageA.this, "", PaymentUtils.getSslErrorMessage(
                StaffManageA.this, reason));
    }

    /**
     * Only code "0" continues the chain, storing the IDs and requesting the full list with a fresh
     * nonce; "-7" shows the connection error string, and any other code shows the server's
     * message.
     */
    @Override
    public void onReceiveLinkedUserList(String responseCode, String message, ArrayList<String> userIds) {
        String log = responseCode + " " + message;
        if (responseCode.equals("0")) {
            linkedUserIds = userIds;
            VelsafenInterface.getInstance().getUserList(this, this, (String.valueOf(config
                    .nextNonce())));
        } else {
            PaymentUtils.hideProgress();
            if (responseCode.equals("-7"))
                PaymentUtils.showAlert(this, "", getResources()
                        .getString(R.string.error_connection));
            else
                PaymentUtils.showAlert(StaffManageA.this, "", message);
        }
    }

    /**
     * Ends the load started in onResume, so the progress is hidden first; the list goes into
     * AppConstants.users even when the code is not "0".
     */
    @Override
    public void onReceiveUserList(String responseCode, String message, ArrayList<UserInfo> userList) {

        PaymentUtils.hideProgress();
        String log = responseCode + " " + message;
        AppConstants.users = userList;
        if (responseCode.equals("0")) {
            staffList.setAdapter(new StaffListAdapter(StaffManageA.this, userList,
                    linkedUserIds));
            staffList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only rows whose icon_link view the adapter set to GONE react; others ignore
                    // the tap. The position indexes AppConstants.users, so that list must match
                    // the adapter's rows.
                    if (view.findViewById(R.id.icon_link).getVisibility() == View.GONE) {
                        // show user details
                        final UserInfo user = AppConstants.users.get(position);

                        // Each detail request sends the user_id with a new nonce; its answer
                        // arrives in onReceiveUserDetail.
                        HashMap<String, String> params = new HashMap<>();
                        params.put("user_id", user.userid);
                        String nonce = String.valueOf(config.nextNonce());
                        params.put("device_nonce", nonce);
                        VelsafenInterface.getInstance().getUserDetail(StaffManageA.this,
                                StaffManageA.this, params);

                    }
                }
            });
        } else {
            if (responseCode.equals("-7"))
                PaymentUtils.showAlert(this, "", getResources()
                        .getString(R.string.error_connection));
            else
                PaymentUtils.showAlert(this, "", message);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onReceiveUserDetail(String responseCode, String message, UserInfo user) {
        // On "0" a dialog shows the user's first and last name and asks for a PIN; otherwise the
        // response code is used as the alert title.
        if (responseCode.equals("0")) {
            final String fullName;
            final String fgsId;
            pendingUserId = user.userid;
            fullName = user.firstname + " " + user.lastname;
            fgsId = user.fgsid;

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.addstaff_dialog, null);
            final TextView staff_name = (TextView) dialogView.findViewById(R.id.staff_name);
            final EditText staff_pin = (EditText) dialogView.findViewById(R.id.staff_pin);

            staff_name.setText(fullName);

            // The PIN field stops accepting input at fgsLimitOne characters, and the hint shows
            // that same number.
            staff_pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(config
                    .fgsLimitOne)});
            staff_pin.setHint(String.format(getResources().getString(R.string.Staff_pin_hint),
                    config
                            .fgsLimitOne));

            dialogBuilder.setView(dialogView).setTitle(R.string.header_add_staff).setPositiveButton
                    (R.string.add_staff_label, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The PIN must be exactly fgsLimitOne long: with a limit of 4, "123"
                            // shows the length error and returns before any request. The positive
                            // button's default dismissal still closes the dialog, so the row must
                            // be tapped again.
                            if (staff_pin.getText().toString().length() != config
                                    .fgsLimitOne) {
                                String allowedPinLength = String.format(getResources()
                                        .getString(R.string.error_staffpin_length), config
                                        .fgsLimitOne);
                                PaymentUtils.showAlert(StaffManageA.this, getResources().getString(R
                                        .string.error), allowedPinLength);
                                return;
                            }
                            staffName = fullName;
                            fgsUserId = fgsId;
                            staffPin = staff_pin.getText().toString();
                            // This progress stays up through the whole link chain until a failure
                            // callback or onReceiveLinkDeviceResult hides it.
                            PaymentUtils.showProgress(StaffManageA.this);
                            // The permission check sends the merchant id, the chosen user's fgsid
                            // and this device's id; its answer arrives in
                            // onReceiveLinkDeviceAllowed.
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("mid", config.merchantId);
                            params.put("fgs_user_id", fgsUserId);
                            String deviceID = VelsafenInterface.getInstance().getDeviceId(StaffManageA.this);
                            params.put("device_id", deviceID);
                            VelsafenInterface.getInstance().LinkDeviceAllowed(StaffManageA.this,
                                    StaffManageA.this, params, StaffManageA.this);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog addStaffDialog = dialogBuilder.create();
            addStaffDialog.show();
        } else {
            PaymentUtils.showAlert(StaffManageA.this, responseCode, message);
        }
    }

    @Override
    public void onReceiveLinkDeviceAllowed(HashMap<String, String> linkAllowed) {
        String msg = linkAllowed.toString();
        // Any transaction_response_code other than "0" ends the chain here, with the code as the
        // alert title.
        String responseCode = linkAllowed.get("transaction_response_code");
        String message = linkAllowed.get("transaction_message");
        if (!responseCode.equals("0")) {
            PaymentUtils.hideProgress();
            PaymentUtils.showAlert(this, responseCode, message);
            return;
        }

        // On success the account is added under the stored name, id and PIN; the progress stays
        // visible for the steps that follow.
        VelsafenInterface.getInstance().isActivatedWithFGS(StaffManageA.this);
        Vellero.getInstance().addAccount(this, staffName, fgsUserId, staffPin);
    }

    @Override
    public void onReceiveAddAccountSuccessful() {
        // The count minus one is selected, treating the account just added as the last: with 3
        // accounts, index 2 becomes the user account.
        int accountID = Vellero.getInstance().getNumberOfAccounts();
        VelsafenInterface.getInstance().setUserAccountWithIndex(accountID - 1);

        // From API 23, READ_PHONE_STATE is a runtime permission: held already, linking starts at
        // once, else it resumes in onRequestPermissionsResult under request code 105. Earlier
        // versions grant it at install, so linking starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionChecker = new PermissionRequester(this);
            if (permissionChecker.requestPermission(Manifest.permission.READ_PHONE_STATE, 105))
                linkDevice();
        } else {
            linkDevice();
        }
    }

    @Override
    public void onReceiveAddFailed(int resultCode) {
        PaymentUtils.hideProgress();
        String activationAction;
        switch (resultCode) {
            case 1:
                //retry mechanism
                activationAction = getResources().getString(R.string.error_retry);
                break;
            case 2:
                //Check Internet connection
                activationAction = getResources().getString(R.string.error_network);
                break;
            default:
                activationAction = getResources().getString(R.string.error_add_account);
                break;
        }
        PaymentUtils.showAlert(this, "", activationAction);

    }

    @Override
    public void onReceiveFailedVerifyFgsPin( int error) {
        PaymentUtils.hideProgress();
        String activationAction = PaymentUtils.fgsErrorMessage(this, error);
        PaymentUtils.showAlert(this, "", activationAction);
    }

    /**
     * The final link step sends the same fields as the permission check plus the staff PIN from
     * the dialog; it runs from onReceiveAddAccountSuccessful or, after a runtime grant, from
     * onRequestPermissionsResult, and answers in onReceiveLinkDeviceResult.
     */
    private void linkDevice() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mid", config.merchantId);
        params.put("fgs_user_id", fgsUserId);
        params.put("staff_pin", staffPin);
        String deviceID = VelsafenInterface.getInstance().getDeviceId(this);
        params.put("device_id", deviceID);
        VelsafenInterface.getInstance().LinkDevice(this, this, params);
    }

    @Override
    public void onReceiveLinkDeviceResult(HashMap<String, String> linkResult) {
        PaymentUtils.hideProgress();
        String msg = linkResult.toString();
        String responseCode = linkResult.get("transaction_response_code");
        String message = linkResult.get("transaction_message");
        // On failure the account at index count minus one is removed, undoing the addAccount step
        // on the assumption that it is still last in FGAccountList.
        if (!responseCode.equals("0")) {
            PaymentUtils.showAlert(this, responseCode, message);
            int lastElement = FGAccountList.getInstance().getNumberOfAccounts() - 1;
            String lastAccountID = String.valueOf(lastElement);
            FGAccountList.getInstance().removeAccountWithIndex(lastElement);
            return;
        }
        // On success the staff name is stored as a label, the user joins linkedUserIds, and the
        // list is rebuilt from AppConstants.users with the same tap handler as onReceiveUserList,
        // so the change shows without a reload.
        LabelDbHelper labelDbHelper = new LabelDbHelper(getApplicationContext());
        String accountId = String.valueOf(FGAccountList.getInstance().getSelectedAccountIndex());
        labelDbHelper.insertLabel(staffName);
        linkedUserIds.add(pendingUserId);
        final ArrayList<UserInfo> userList = AppConstants.users;
        staffList.setAdapter(new StaffListAdapter(StaffManageA.this, userList,
                linkedUserIds));
        staffList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.findViewById(R.id.icon_link).getVisibility() == View.GONE) {
                    // show user details
                    final UserInfo user = AppConstants.users.get(position);
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("user_id", user.userid);
                    String nonce = String.valueOf(config.nextNonce());
                    params.put("device_nonce", nonce);
                    VelsafenInterface.getInstance().getUserDetail(StaffManageA.this,
                            StaffManageA.this, params);
                }
            }
        });
        PaymentUtils.showAlert(this, "", getResources().getString(R.string.link_success));
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant branch asks again through PermissionRequester, which must now report the
        // permission as held before linkDevice runs.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 105) {
                    boolean permit = permissionChecker.requestPermission(Manifest.permission.READ_PHONE_STATE, 105);
                    if (permit) {
                        linkDevice();
                    }
                }
            }
        }
        // A denial, or an empty result for request 105, ends the chain: the progress is hidden,
        // the add-account error is shown and the last account is removed, as on a failed link.
        // Other request codes are ignored.
        if (requestCode == 105 && (grantResults.length == 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            PaymentUtils.hideProgress();
            PaymentUtils.showAlert(this, "", getResources().getString(R.string.error_add_account));
            int lastElement = FGAccountList.getInstance().getNumberOfAccounts() - 1;
            FGAccountList.getInstance().removeAccountWithIndex(lastElement);
        }
    }

    /**
     * These listener callbacks have empty bodies, so this screen ignores responses of these kinds.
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
    public void onReceiveChangeUserPin(String responseCode, String message) {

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
    public void onReceiveResendUserPin(String responseCode, String message) {

    }

    @Override
    public void onReceiveFailedVerifyFgsLink( String fgsUserID) {

    }

    /**
     * A server verification reason is turned into text by the same mapping as onReceiveSSLError.
     */
    @Override
    public void onReceiveVerifyServerResponse(int reason) {
        PaymentUtils.showAlert(this, "", PaymentUtils.getSslErrorMessage(this, reason));
    }
}
