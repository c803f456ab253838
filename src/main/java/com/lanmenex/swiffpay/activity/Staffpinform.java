/*
 * Runs a screen where a staff member picks their name from a spinner, types a numeric PIN on an
 * on-screen keypad and, on some setups, then picks a merchant from a searchable list. The
 * launching Intent sets the starting page, the command being authorised and whether staff choice
 * is locked to one account. Keypad presses build the PIN and redraw the indicator buttons; once
 * the PIN reaches the configured length it goes to VelsafenInterface for checking, and the result
 * comes back through the listener callbacks. A passed check either fetches the merchant list or
 * returns the PIN to the caller; choosing a merchant or going back returns the merchant name.
 */
package com.lanmenex.swiffpay.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.c;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.LabelDbHelper;
import com.lanmenex.swiffpay.adapters.MerchantListAdapter;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.DCCDetails;
import com.velsafen.sdk.GetUserSettingListener;
import com.velsafen.sdk.SecurePreferences;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.TransactionInterfaceListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own listener for both PIN checks and merchant-list fetches, so VelsafenInterface
 * calls back into the methods below.
 */
public class Staffpinform extends c implements
        GetUserSettingListener,
        TransactionInterfaceListener {

    private TextView titleView;
    private Button pinButton1;
    private Button pinButton2;
    private Button pinButton3;
    private Button pinButton4;
    private Button pinButton5;
    private Button pinButton6;
    private Button numButton1;
    private Button numButton2;
    private Button numButton3;
    private Button numButton4;
    private Button numButton5;
    private Button numButton6;
    private Button numButton7;
    private Button numButton8;
    private Button numButton9;
    private Button numButton0;
    private Button cancelButton;
    private LinearLayout deleteButton;
    private Spinner staffSpinner;
    /**
     * Digits typed so far; never grows past pinLength, because each digit key only appends while
     * the length is below it.
     */
    private String pinEntry = "";
    private String amount;
    /**
     * Starts at 4 but onCreate replaces it with merchantPreferences.fgsLimitOne; the indicator
     * logic reacts to lengths 4, 5 and 6, and only 6 reveals the fifth and sixth indicators.
     */
    private int pinLength = 4;
    /**
     * Operation name from the Intent, such as pay, void or refund; stays empty when the extra is
     * missing or empty, so the equals checks below never see null.
     */
    private String command = "";
    private String currency = "";
    /**
     * Read from the Intent with a default of 2; 0 opens the merchant page first, and any value
     * other than 2 allows the merchant list when multi-merchant is supported.
     */
    int screenType = 2;
    /**
     * Spinner position of the chosen staff member, which is also the index passed to
     * setUserAccountWithIndex.
     */
    int staffIndex = 0;
    /**
     * True when the screen was opened as a login step; it changes what goBack returns and blocks
     * the forced staff choice for pay-type commands.
     */
    private boolean isLogin = false;
    ArrayAdapter<String> staffAdapter;
    MerchantListAdapter merchantAdapter;
    ProgressBar progressBar;
    ListView merchantListView;
    EditText merchantSearch;
    private ArrayList<String> merchantNames;
    com.lanmenex.swiffpay.settings.MerchantPreferences merchantPreferences;
    ImageView refreshIcon;
    LinearLayout merchantLayout;
    LinearLayout pinLayout;
    /**
     * Staff index as a decimal string, passed to selectStaff when staff choice is locked to the
     * user of the original transaction.
     */
    String user = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_form);

        e().a().c();
        e().a().b(23);
        e().a().a();
        e().a().a(R.layout.actionbar_merchantlist);

        titleView = (TextView) e().a().d().findViewById(R.id.title);
        titleView.setText("");
        progressBar = (ProgressBar) e().a().d().findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        refreshIcon = (ImageView) e().a().d().findViewById(R.id.right_icon);
        refreshIcon.setImageResource(R.drawable.icon_refresh);
        // Refresh reloads the merchant list: the icon is swapped for the progress bar, and the
        // result reaches onReceiveUserSettings or onReceiveUserSettingsError.
        refreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                if (VelsafenInterface.getInstance().isNetworkAvailable(Staffpinform.this)){
                    VelsafenInterface.getInstance().getMerchantList(Staffpinform.this, Staffpinform.this);
                }else{
                    // With no network the pin page is shown again, which hides both the progress
                    // bar and the refresh icon through setActionBarTitle.
                    showPinPage();
                }
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        staffSpinner = (Spinner)findViewById(R.id.staff_spinner);

        merchantPreferences = new com.lanmenex.swiffpay.settings.MerchantPreferences(this);
        // Must be set before the pin indicators are configured, since the sixth-digit layout
        // depends on it.
        pinLength = merchantPreferences.fgsLimitOne;
        merchantLayout = (LinearLayout)findViewById(R.id.choose_merchant_layout);
        pinLayout = (LinearLayout)findViewById(R.id.staff_pin_layout);

        pinButton1 = (Button) findViewById(R.id.pin_1);
        pinButton2 = (Button) findViewById(R.id.pin_2);
        pinButton3 = (Button) findViewById(R.id.pin_3);
        pinButton4 = (Button) findViewById(R.id.pin_4);
        pinButton5 = (Button) findViewById(R.id.pin_5);
        pinButton6 = (Button) findViewById(R.id.pin_6);

        // Only a length of exactly 6 shows the fifth and sixth indicators; any other value leaves
        // the layout's default visibility for them.
        if (pinLength == 6) {
            pinButton5.setVisibility(View.VISIBLE);
            pinButton6.setVisibility(View.VISIBLE);
        }

        screenType = getIntent().getIntExtra("screen_type", 2);

        isLogin = getIntent().getBooleanExtra("login", false);

        if (!TextUtils.isEmpty(getIntent().getStringExtra("command"))) {
            command = getIntent().getStringExtra("command");
        }

        currency = getIntent().getStringExtra("currency");

        user = getIntent().getStringExtra("user");

        // amount keeps its previous value (null on a new screen) when the extra is missing or
        // empty.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("amount"))) {
            amount = getIntent().getStringExtra("amount");
        }
        // Picks the first page: 0 shows the merchant list, every other value shows the PIN pad.
        if (screenType == 0) {
            showMerchantPage();
        } else {
            showPinPage();
        }

        // The spinner starts empty and StaffListTask fills it later, so until then
        // getSelectedItemPosition is negative and the keypad refuses input.
        staffAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
        staffAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        staffSpinner.setAdapter(staffAdapter);

        staffIndex = MerchantPreferences.getStaffIndex();

        // A change of staff only switches back to the PIN page when the position really differs
        // from staffIndex; StaffListTask reselecting the stored index therefore leaves the current
        // page alone.
        staffSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (staffIndex != position) {
                    staffIndex = position;
                    showPinPage();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        new StaffListTask().execute();

        /* show merchant list page if multiunit */
        if (MerchantPreferences.isMultiMerchantSupported() && screenType != 2) {
            merchantSearch = (EditText) findViewById(R.id.choose_merchant);
            merchantSearch.clearFocus();
            merchantListView = (ListView) findViewById(R.id.merchantlistview);
            merchantNames = new ArrayList<String>();
            StringBuilder merchantLog = new StringBuilder();
            merchantLog.append("merchant=");
            merchantLog.append(MerchantPreferences.getMerchantName());
            merchantAdapter = new MerchantListAdapter(Staffpinform.this, merchantNames, MerchantPreferences.getMerchantName());
            merchantListView.setAdapter(merchantAdapter);
            merchantListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                    LinearLayout l = (LinearLayout) v;
                    TextView text = (TextView) l.findViewById(R.id.merchant_name);
                    String merchantName = text.getText().toString();
                    merchantPreferences.setMerchantName(merchantName);
                    finishWithMerchant(merchantName);
                }
            });
            merchantSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                // Each keystroke filters the adapter's rows by the typed text.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    merchantAdapter.getFilter().filter(s.toString());
                }
            });

            new MerchantListTask().execute();
        }

        numButton1 = (Button) findViewById(R.id.num_one);
        numButton2 = (Button) findViewById(R.id.num_two);
        numButton3 = (Button) findViewById(R.id.num_three);
        numButton4 = (Button) findViewById(R.id.num_four);
        numButton5 = (Button) findViewById(R.id.num_five);
        numButton6 = (Button) findViewById(R.id.num_six);
        numButton7 = (Button) findViewById(R.id.num_seven);
        numButton8 = (Button) findViewById(R.id.num_eight);
        numButton9 = (Button) findViewById(R.id.num_nine);
        numButton0 = (Button) findViewById(R.id.num_zero);
        cancelButton = (Button) findViewById(R.id.cancel);
        deleteButton = (LinearLayout) findViewById(R.id.delete);

        // One listener serves all ten digit keys plus cancel and delete, and tells them apart by
        // view id.
        numButton1.setOnClickListener(digitClickListener);
        numButton2.setOnClickListener(digitClickListener);
        numButton3.setOnClickListener(digitClickListener);
        numButton4.setOnClickListener(digitClickListener);
        numButton5.setOnClickListener(digitClickListener);
        numButton6.setOnClickListener(digitClickListener);
        numButton7.setOnClickListener(digitClickListener);
        numButton8.setOnClickListener(digitClickListener);
        numButton9.setOnClickListener(digitClickListener);
        numButton0.setOnClickListener(digitClickListener);
        cancelButton.setOnClickListener(digitClickListener);
        deleteButton.setOnClickListener(digitClickListener);

        // These checks only apply when a command was passed; each matching rule locks the spinner
        // to one account and returns, so later rules are skipped.
        if (!TextUtils.isEmpty(command)) {
            // A void is tied to the original user unless the secure setting void_by_other_staff
            // allows otherwise; when that key is absent the value of
            // merchantPreferences.voidByOtherStaff is used.
            if (command.equals("void")) {
                if (!new SecurePreferences(MerchantPreferences.appContext).getBoolean("void_by_other_staff", merchantPreferences.voidByOtherStaff)) {
                    selectStaff(user);
                    return;
                }
            }

            if (command.equals("refund")
                    && !MerchantPreferences.isRefundByOtherStaff()) {
                selectStaff(user);
                return;
            }

            if (command.equals("authConfirm")
                    && !MerchantPreferences.isCaptureByOtherStaff()) {
                selectStaff(user);
                return;
            }

            // Payment-type commands started outside login on a multi-merchant setup with
            // screenType 2 are locked to the stored staff index rather than to the user extra.
            if ((command.equals("installment") || command.equals("pay") || command.equals("authorization")) && !isLogin && MerchantPreferences.isMultiMerchantSupported()
                    && screenType == 2) {
                selectStaff(MerchantPreferences.getStaffIndex() + "");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Locks staff choice: the string must be a decimal index, and an empty or null value means
     * index 0. The account is set in VelsafenInterface right away, and the spinner is disabled so
     * verifyPin later sends the same position.
     */
    private void selectStaff(String user) {
        int index = !TextUtils.isEmpty(user) ? Integer.parseInt(user) : 0;
        staffIndex = index;
        VelsafenInterface.getInstance().setUserAccountWithIndex(index);
        // If the staff list has not loaded yet, StaffListTask selects staffIndex again when it
        // finishes, which keeps the locked choice.
        staffSpinner.setSelection(staffIndex, true);
        staffSpinner.setClickable(false);
        staffSpinner.setEnabled(false);
        staffSpinner.setFocusable(false);
    }

    /**
     * Shows the keypad, hides the merchant list and refresh icon, and closes the soft keyboard the
     * merchant search may have opened.
     */
    final void showPinPage() {
        setActionBarTitle(getResources().getString(R.string.staff_pin_page_label), View.GONE);
        pinLayout.setVisibility(View.VISIBLE);
        merchantLayout.setVisibility(View.GONE);
        PaymentUtils.hideKeyboard(this, staffSpinner.getWindowToken());
    }

    private void showMerchantPage() {
        setActionBarTitle(getResources().getString(R.string.merchant_list_title), View.VISIBLE);
        pinLayout.setVisibility(View.GONE);
        merchantLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Always hides the progress bar, so every page switch also ends a refresh that is still
     * running.
     */
    private void setActionBarTitle(String title, int visibility) {
        titleView.setText(title);
        refreshIcon.setVisibility(visibility);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shared keypad handler; all input is refused with an alert while the spinner has no
     * selection, such as before the staff list loads or when it is empty.
     */
    private View.OnClickListener digitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (staffSpinner.getSelectedItemPosition() < 0) {
                PaymentUtils.showAlert(Staffpinform.this,
                        getResources().getString(R.string.error), getResources().getString(R.string.error_no_staff_name));
                return;
            }
            int viewId = view.getId();
            switch (viewId) {
                case R.id.num_one:
                    // Digits past pinLength are dropped, but the indicators are still redrawn, and
                    // that redraw can start another verifyPin for the same full PIN.
                    if (pinEntry.length() < pinLength) {
                        pinEntry += "1";
                    }
                    updatePinButtons();
                    break;
                case R.id.num_two:
                    if (pinEntry.length() < pinLength) {
                        pinEntry += "2";
                    }
                    updatePinButtons();
                    break;
                case R.id.num_three:
                    if (pinEntry.length() < pinLength) {
                        pinEntry += "3";
                    }
                    updatePinButtons();
                    break;
                case R.id.num_four:
                    if (pinEntry.length() < pinLength) {
                        pinEntry += "4";
                    }
                    updatePinButtons();
                    break;
                case R.id.num_five:
                    if (pinEntry.length() < pinLength) {
                        pinEntry += "5";
                    }
                    updatePinButtons();
                    break;
                case R.id.num_six:
                    if (pinEntry.length() < pinLength) {
                        pinEntry += "6";
                    }
                    updatePinButtons();
                    break;
                case R.id.num_seven:
                    if (pinEntry.length() < pinLength) {
                        pinEntry += "7";
                    }
                    updatePinButtons();
                    break;
                case R.id.num_eight:
                    if (pinEntry.length() < pinLength) {
                        pinEntry += "8";
                    }
                    updatePinButtons();
                    break;
                case R.id.num_nine:
                    if (pinEntry.length() < pinLength) {
                        pinEntry += "9";
                    }
                    updatePinButtons();
                    break;
                case R.id.num_zero:
                    if (pinEntry.length() < pinLength) {
                        pinEntry += "0";
                    }
                    updatePinButtons();
                    break;

                case R.id.cancel:
                    clearPin();
                    break;
                case R.id.delete:
                    // Delete on an empty entry does nothing at all, not even a redraw.
                    if (!TextUtils.isEmpty(pinEntry)) {
                        pinEntry = pinEntry.substring(0, pinEntry.length() - 1);
                        pinEntry.length();
                        updatePinButtons();
                    }
                    break;
            }
        }
    };

    /**
     * Returns RESULT_OK with the merchant name under selected_merchant_name and closes the screen.
     */
    private void finishWithMerchant(String merchant) {
        Intent intent = new Intent();
        intent.putExtra("selected_merchant_name", merchant);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Orders merchant names with the current merchant first and the rest sorted. If the current
     * merchant is not among the map keys, the default merchant becomes current. Example: keys B,
     * A, C with current C and default A give [B, A] after removing C; A is already there, so after
     * sorting C is put in front for [C, A, B].
     */
    public final ArrayList<String> buildStaffList(HashMap<String, String> map) {
        ArrayList<String> merchantNames = new ArrayList<>(map.keySet());
        if (!merchantNames.contains(MerchantPreferences.getMerchantName())) {
            merchantPreferences.setMerchantName(MerchantPreferences.getDefaultMerchantName());
        }
        merchantNames.remove(MerchantPreferences.getMerchantName());
        // Adds the default merchant when it is neither the current one nor among the keys, so it
        // always stays selectable.
        if (!MerchantPreferences.getDefaultMerchantName().equals(MerchantPreferences.getMerchantName()) && !merchantNames.contains(MerchantPreferences.getDefaultMerchantName())) {
            merchantNames.add(MerchantPreferences.getDefaultMerchantName());
        }
        Collections.sort(merchantNames);
        merchantNames.add(0, MerchantPreferences.getMerchantName());
        return merchantNames;
    }

    /**
     * Fetches the merchant map synchronously off the UI thread, then hands the ordered names to
     * the adapter on the UI thread; only started when merchantAdapter was created.
     */
    final class MerchantListTask extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected List<String> doInBackground(Void... v) {
            HashMap<String, String> map = VelsafenInterface.getInstance()
                    .getMerchantList();
            return buildStaffList(map);
        }

        @Override
        protected void onPostExecute(List<String> merchantList) {
            merchantAdapter.setMerchants((ArrayList<String>) merchantList, MerchantPreferences.getMerchantName());
        }
    }

    /**
     * Loads staff names from the label database off the UI thread; their order sets the spinner
     * positions that become account indices.
     */
    final class StaffListTask extends AsyncTask<Void, Void, List<String>> {
        @Override
        protected List<String> doInBackground(Void... v) {
            LabelDbHelper dbHelper = new LabelDbHelper(getApplicationContext());
            return dbHelper.getLabels();
        }

        @Override
        protected void onPostExecute(List<String> staffNames) {
            staffAdapter.clear();
            staffAdapter.addAll(staffNames);
            staffAdapter.notifyDataSetChanged();
            // Restores the stored or locked staff index after loading; the position must exist in
            // the new list for the selection to apply.
            staffSpinner.setSelection(staffIndex);
        }
    }

    private void clearPin() {
        pinEntry = "";
        updatePinButtons();
    }

    /**
     * Enables one indicator per entered digit, so the count of enabled buttons mirrors the PIN
     * length. Lengths 4, 5 and 6 also call verifyPin, which only proceeds at exactly pinLength:
     * with pinLength 6, four digits call verifyPin but nothing is sent until the sixth.
     */
    private void updatePinButtons() {
        switch (pinEntry.length()) {
            case 0:
                pinButton1.setEnabled(false);
                pinButton2.setEnabled(false);
                pinButton3.setEnabled(false);
                pinButton4.setEnabled(false);
                pinButton5.setEnabled(false);
                pinButton6.setEnabled(false);
                break;
            case 1:
                pinButton1.setEnabled(true);
                pinButton2.setEnabled(false);
                pinButton3.setEnabled(false);
                pinButton4.setEnabled(false);
                pinButton5.setEnabled(false);
                pinButton6.setEnabled(false);
                break;
            case 2:
                pinButton1.setEnabled(true);
                pinButton2.setEnabled(true);
                pinButton3.setEnabled(false);
                pinButton4.setEnabled(false);
                pinButton5.setEnabled(false);
                pinButton6.setEnabled(false);
                break;
            case 3:
                pinButton1.setEnabled(true);
                pinButton2.setEnabled(true);
                pinButton3.setEnabled(true);
                pinButton4.setEnabled(false);
                pinButton5.setEnabled(false);
                pinButton6.setEnabled(false);
                break;
            case 4:
                pinButton1.setEnabled(true);
                pinButton2.setEnabled(true);
                pinButton3.setEnabled(true);
                pinButton4.setEnabled(true);
                pinButton5.setEnabled(false);
                pinButton6.setEnabled(false);
                verifyPin(pinEntry);
                break;
            case 5:
                pinButton1.setEnabled(true);
                pinButton2.setEnabled(true);
                pinButton3.setEnabled(true);
                pinButton4.setEnabled(true);
                pinButton5.setEnabled(true);
                pinButton6.setEnabled(false);
                verifyPin(pinEntry);
                break;
            case 6:
                pinButton1.setEnabled(true);
                pinButton2.setEnabled(true);
                pinButton3.setEnabled(true);
                pinButton4.setEnabled(true);
                pinButton5.setEnabled(true);
                pinButton6.setEnabled(true);
                verifyPin(pinEntry);
                break;
        }
    }

    /**
     * Shows a progress dialog, selects the spinner's account and sends the PIN; the answer arrives
     * in onReceivePassVerifyFgsPin, onReceiveFailedVerifyFgsPin or onReceiveVerifyError.
     */
    private void verifyPin(String pin) {
        if (pinEntry.length() == pinLength) {
            PaymentUtils.showProgress(this);
            VelsafenInterface.getInstance().setUserAccountWithIndex(staffSpinner.getSelectedItemPosition());
            VelsafenInterface.getInstance().verifyStaffPin(this, this, pin);
        }
    }

    /**
     * Locks phones to portrait; tablets, detected through the is_tablet resource on HONEYCOMB and
     * later, keep free rotation. Older versions are always portrait.
     */
    @Override
    protected void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (!getResources().getBoolean(R.bool.is_tablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    @Override
    public void onReceiveFailedVerifyFgsPin(int attemptsLeft) {
        PaymentUtils.hideProgress();
        PaymentUtils.showFgsPinError(this, attemptsLeft);
        clearPin();
    }

    @Override
    public void onReceivePassVerifyFgsPin(boolean success) {
        MerchantPreferences merchantPreferences = new MerchantPreferences(this);
        // Sets the session deadline to now plus the configured timeout in milliseconds, for
        // example now + 300000 for a five-minute timeout.
        AppConstants.lastTime = System.currentTimeMillis() + MerchantPreferences.getSessionTimeOut();
        new StringBuilder().append(MerchantPreferences.getSessionTimeOut());
        isLogin = false;
        // For payment commands, a staff member other than the stored one resets the merchant to
        // the default and saves the new index both in preferences and in the staff_index secure
        // key.
        if (command.equals("pay") || command.equals("installment") || command.equals("authorization")) {
            if (MerchantPreferences.getStaffIndex() != staffSpinner.getSelectedItemPosition()) {
                MerchantPreferences.getDefaultMerchantName();
                merchantPreferences.setMerchantName(MerchantPreferences.getDefaultMerchantName());
                int selectedItemPosition = staffSpinner.getSelectedItemPosition();
                SharedPreferences preferences = new SecurePreferences(MerchantPreferences.appContext);
                merchantPreferences.staffIndex = selectedItemPosition;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("staff_index", selectedItemPosition);
                editor.commit();
            }
        }

        // On a multi-merchant setup with screenType not 2, a passed PIN leads to a merchant-list
        // fetch, whose callback shows the merchant page; otherwise the PIN is returned at once.
        if (MerchantPreferences.isMultiMerchantSupported() && screenType != 2) {
            VelsafenInterface.getInstance().getMerchantList(Staffpinform.this, Staffpinform.this);
        } else {
            finishWithPin();
        }
    }

    /**
     * These transaction callbacks are required by TransactionInterfaceListener and do nothing on
     * this screen.
     */
    @Override
    public void onProgressUpdate(TRANXPROGRESS tranxprogress) {
    }

    @Override
    public void onReceiveTransactionResult(HashMap<String, String> response) {
    }

    @Override
    public void onReceiveRateInquiryResult(String amountText, String currencyText, DCCDetails currencylist) {
    }

    /**
     * Closes the progress dialog and returns the entered PIN under staff_pin with RESULT_OK.
     */
    private void finishWithPin() {
        PaymentUtils.hideProgress();
        Intent intent = new Intent();
        intent.putExtra("staff_pin", pinEntry);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onReceiveVerifyError(int errorCode) {
        if (!VelsafenInterface.getInstance().isNetworkAvailable(Staffpinform.this)) {
            PaymentUtils.showAlert(Staffpinform.this, "", getResources().getString(R.string.error_no_internet));
        } else {
            PaymentUtils.showAlert(Staffpinform.this, "", PaymentUtils.connectionErrorMessage(Staffpinform.this, errorCode));
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK)
            switch (AppConstants.DialogIntent.values()[requestCode]) {
                case tips_dialog_intent:
                    finishWithPin();
                    break;
                default:
                    break;
            }
        else {
            finish();
        }
    }

    @Override
    public void onReceiveUserSettings(HashMap<String, String> properties) {
        PaymentUtils.hideProgress();
        merchantNames = buildStaffList(properties);
        merchantAdapter.setMerchants(merchantNames, MerchantPreferences.getMerchantName());
        showMerchantPage();
        clearPin();
    }

    @Override
    public void onReceiveUserSettingsError(int errorCode, String message) {
        PaymentUtils.hideProgress();
        setActionBarTitle(getResources().getString(R.string.merchant_list_title), View.VISIBLE);
        if (!VelsafenInterface.getInstance().isNetworkAvailable(Staffpinform.this)) {
            PaymentUtils.showAlert(this, "", getResources().getString(R.string.error_no_internet));
        } else {
            clearPin();
            PaymentUtils.showAlert(this, "", message);
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In login mode it cancels with close set to true. For screenType 0 or 1 it returns the
     * current merchant name as a normal result. Otherwise it just finishes, which leaves the
     * activity's default cancelled result.
     */
    final void goBack() {
        if (isLogin) {
            Intent intent = new Intent();
            intent.putExtra("close", true);
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        } else {
            if (screenType == 1 || screenType == 0) {
                finishWithMerchant(MerchantPreferences.getMerchantName());
            } else {
                finish();
            }
        }
    }
}
