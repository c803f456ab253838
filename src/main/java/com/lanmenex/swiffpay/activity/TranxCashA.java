/*
 * Takes a cash or cheque payment for an amount handed in through the launching intent's extras,
 * and finishes with RESULT_OK once the outcome alert is acknowledged. onCreate reads the mode, the
 * amounts, the tip and up to four references, then shows the reference fields that the merchant
 * preferences enable. In cash mode each keypad press runs a KeyInputTask, which updates cashInput
 * and changeAmount and toggles between the Continue and none buttons. Continue checks the required
 * references, shows a processing dialog and calls
 * TransactionController.startCashChequeTransaction. The activity registers itself with the
 * controller as its PaymentView, whose methods supply the references and amounts and show
 * messages, receipts and dialogs.
 */
package com.lanmenex.swiffpay.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.contract.PaymentView;
import com.lanmenex.swiffpay.reader.TransactionController;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.History;
import com.velsafen.sdk.TransactionInterfaceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Keypad state lives in cashInput and changeAmount and is read and written only from KeyInputTask
 * callbacks and onCreate, all on the main thread.
 */
public class TranxCashA extends AppCompatActivity implements PaymentView {

    private TextView totalAmountView;
    private TextView currencyView;
    private EditText ref1Input;
    private EditText ref2Input;
    private EditText ref3Input;
    private EditText ref4Input;
    private TextView ref1Label;
    private TextView ref2Label;
    private TextView ref3Label;
    private TextView ref4Label;
    private String plans;
    private LinearLayout ref1Section;
    private LinearLayout ref2Section;
    private LinearLayout ref3Section;
    private LinearLayout ref4Section;
    private LinearLayout cashSection;
    private LinearLayout cashChangeSection;
    private TextView cashReceivedView;
    private TextView cashChangeView;
    private Button btnOne, btnTwo, btnThree, btnFour, btnFive, btnSix, btnSeven, btnEight, btnNine, btnDoubleZero, btnZero;
    private LinearLayout btnBack;
    private Handler uiHandler;
    private Dialog dialog;
    /**
     * Set to "cash" or "cheque" in onCreate and passed unchanged to startCashChequeTransaction.
     */
    private String transactionType = "";
    /**
     * Base amount from the "amount" extra. It is what startCashChequeTransaction receives after
     * normalizing, and in cheque mode it also seeds cashInput.
     */
    private String amount = "";
    /**
     * Comes from the "total_amount" extra. Change and the Continue toggle compare received cash
     * against it through Long.parseLong, which throws NumberFormatException if the normalized
     * value is not a plain integer.
     */
    private String totalAmount = "";
    /**
     * Comes from the "tip" extra. getTotalAmount adds it to amount, and a positive value switches
     * showReceipt to the tip success message.
     */
    private String tip = "";
    private Button continueButton;
    private Button noneButton;
    private MerchantPreferences merchantPreferences;

    /**
     * Caps the number of keypad characters in cashInput. With 11 digits entered, "00" would make
     * 13 and is ignored, while "0" still fits at 12.
     */
    private int maxInputLength = 12;
    /**
     * Raw keypad digits with no leading zero, and empty when nothing is entered. In cheque mode it
     * holds the normalized amount instead, so continueListener's non-empty check passes.
     */
    private String cashInput = "";
    /**
     * Plain integer string from calculateChange, written in onPreExecute and formatted for display
     * in onPostExecute.
     */
    private String changeAmount = "";
    private boolean isCheque = false;


    /**
     * Singleton fetched in onCreate, which also registers this activity with it through
     * setUiHandlers.
     */
    TransactionController transactionController;
    /**
     * Holds the most recent keypad task and is replaced on every press, so earlier tasks are no
     * longer referenced.
     */
    KeyInputTask keyInputTask;
    History history;

    /**
     * Resizes all eleven digit buttons. btnBack is a LinearLayout and keeps its size.
     */
    private void setKeypadTextSize(int textSizeSp) {
        this.btnOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        this.btnTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        this.btnThree.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        this.btnFour.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        this.btnFive.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        this.btnSix.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        this.btnSeven.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        this.btnEight.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        this.btnNine.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        this.btnDoubleZero.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        this.btnZero.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
    }

    /**
     * Called from onCreate with the current orientation, and again from onConfigurationChanged
     * when the activity receives a configuration change.
     */
    private void updateKeypadSize(int orientation) {
        // Portrait and landscape both get 40sp keys, and any other orientation value gets 80sp.
        if ((orientation == Configuration.ORIENTATION_LANDSCAPE) || (orientation == Configuration.ORIENTATION_PORTRAIT)) {
            setKeypadTextSize(40);
            return;
        }
        setKeypadTextSize(80);
    }

    @Override
    public void onResume() {
        // Phones, meaning is_tablet is false, and pre-Honeycomb devices are locked to portrait,
        // while tablets keep free rotation. The lock is requested before super.onResume.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) || (!getResources().getBoolean(R.bool.is_tablet))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    // Kinds of keypad input handled by KeyInputTask
    public static final class InputAction {
        public final static int DIGIT = 1;
        public final static int BACKSPACE = 2;
    }

    // Applies a keypad press to the received cash amount and refreshes the amount views
    final class KeyInputTask extends AsyncTask {

        /**
         * The one-argument constructor leaves numberInput null, so it suits only BACKSPACE. A
         * DIGIT task built without input would throw NullPointerException in onPreExecute.
         */
        int action;
        String numberInput;

        KeyInputTask(String numberInput, int action) {
            this.numberInput = numberInput;
            this.action = action;
        }

        KeyInputTask(int action) {
            this.action = action;
        }

        @Override
        protected final Object doInBackground(Object[] arrayOfObject) {
            return null;
        }

        @Override
        protected final void onPreExecute() {
            // A rejected digit returns before touching cashInput, but onPostExecute still runs and
            // redraws from the unchanged values.
            if (this.action == InputAction.DIGIT) {
                // No leading zeros
                if (((this.numberInput.equals("0")) || (this.numberInput.equals("00"))) && (TranxCashA.this.cashInput.length() == 0))
                    return;

                // The length check counts the whole press, so a two-character "00" can fail where
                // a single digit would still fit.
                if (TranxCashA.this.cashInput.length() + this.numberInput.length() > TranxCashA.this.maxInputLength)
                    return;

                TranxCashA activity = TranxCashA.this;
                activity.cashInput = (activity.cashInput + this.numberInput);
                // Change is recomputed from the whole new input on every digit, not adjusted
                // incrementally.
                TranxCashA.this.changeAmount = TranxCashA.this.calculateChange(PaymentUtils.normalizeAmount(TranxCashA.this.cashInput));

            } else if (this.action == InputAction.BACKSPACE) {

                // Backspace on an empty input does nothing, and onPostExecute then redraws zero.
                if (!TextUtils.isEmpty(TranxCashA.this.cashInput)) {
                    // Drops the last character, so "1250" becomes "125".
                    TranxCashA.this.cashInput = TranxCashA.this.cashInput.substring(0, -1 + TranxCashA.this.cashInput.length());
                    // Preset to "0" so that an input emptied by this press shows zero change
                    // instead of the previous value.
                    TranxCashA.this.changeAmount = "0";
                    if (!TranxCashA.this.cashInput.equals("")) {
                        TranxCashA.this.changeAmount = TranxCashA.this.calculateChange(PaymentUtils.normalizeAmount(TranxCashA.this.cashInput));
                    }

                }

            }
        }

        @Override
        protected final void onPostExecute(Object obj) {

            // The received amount is redrawn even when onPreExecute rejected the digit.
            if (this.action == InputAction.DIGIT) {
                TranxCashA.this.cashReceivedView.setText(PaymentUtils.formatAmount(TranxCashA.this.cashInput, TranxCashA.this.merchantPreferences.currencyCode));

                if ((TranxCashA.this.cashInput.length() <= TranxCashA.this.maxInputLength)) {

                    String originamount = PaymentUtils.normalizeAmount(TranxCashA.this.totalAmount);
                    String cashreceiveamt = PaymentUtils.normalizeAmount(TranxCashA.this.cashInput);
                    // Both values are re-parsed on every press. Empty cash counts as 0 below, but
                    // an unparsable total throws here.
                    Long originAmt =  Long.parseLong(originamount) ;
                    Long cashReceiveAmt = TextUtils.isEmpty(cashreceiveamt)?0:Long.parseLong(cashreceiveamt);

                    // Equal amounts count as enough. With a total of 1500 and cash of 1500
                    // Continue shows, while 1499 shows the none button, whose tap only raises the
                    // incorrect-amount alert.
                    if (cashReceiveAmt.longValue() >= originAmt.longValue()) {
                        setContinueVisible(true);

                    }  else {
                        setContinueVisible(false);
                    }


                }

            }
            else {

                // When backspace empties the input, Continue keeps its previous visibility, and
                // continueListener itself rejects an empty cashInput with the enter-amount alert.
                if(TranxCashA.this.cashInput.equals("")) {
                    TranxCashA.this.cashReceivedView.setText(PaymentUtils.formatAmount("0", TranxCashA.this.merchantPreferences.currencyCode));
                } else {
                    TranxCashA.this.cashReceivedView.setText(PaymentUtils.formatAmount(TranxCashA.this.cashInput, TranxCashA.this.merchantPreferences.currencyCode));

                    String originamount = PaymentUtils.normalizeAmount(TranxCashA.this.totalAmount);
                    String cashreceiveamt = PaymentUtils.normalizeAmount(TranxCashA.this.cashInput);
                    Long originAmt =  Long.parseLong(originamount) ;
                    Long cashReceiveAmt = TextUtils.isEmpty(cashreceiveamt)?0:Long.parseLong(cashreceiveamt);
                    if (cashReceiveAmt.longValue() >= originAmt.longValue()) {
                        setContinueVisible(true);

                    }  else {
                        setContinueVisible(false);
                    }
                }
            }

            // Both actions end by redrawing the change view from changeAmount, which onPreExecute
            // set or left unchanged.
            TranxCashA.this.cashChangeView.setText(PaymentUtils.formatAmountWithPattern(TranxCashA.this.changeAmount, TranxCashA.this.merchantPreferences.currencyCode,  true));

        }

    }

    // Change due to the customer, never below zero
    private String calculateChange(String cashReceiveAmt) {
        // For a total normalizing to "1500" and cash of "2000", this returns "500". Cash of "1000"
        // gives -500, which clamps to "0". The cash argument must already be a plain integer
        // string, or parseLong throws.
        String originamt = PaymentUtils.normalizeAmount(totalAmount);
        Long amt = Long.parseLong(cashReceiveAmt) - Long.parseLong(originamt) ;
        if(amt<0)
            amt=0L;

        return String.valueOf(amt);
    }

    /**
     * Maps each digit button id to the string it appends. btn_back bypasses onKeyInput and builds
     * the one-argument BACKSPACE task directly.
     */
    private View.OnClickListener keypadListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {

            switch (v.getId()) {

                case R.id.btn_zero:
                    TranxCashA.this.onKeyInput("0", InputAction.DIGIT);
                    break;
                case R.id.btn_doublezero:
                    TranxCashA.this.onKeyInput("00", InputAction.DIGIT);
                    break;
                case R.id.btn_one:
                    TranxCashA.this.onKeyInput("1", InputAction.DIGIT);
                    break;
                case R.id.btn_two:
                    TranxCashA.this.onKeyInput("2", InputAction.DIGIT);
                    break;
                case R.id.btn_three:
                    TranxCashA.this.onKeyInput("3", InputAction.DIGIT);
                    break;
                case R.id.btn_four:
                    TranxCashA.this.onKeyInput("4", InputAction.DIGIT);
                    break;
                case R.id.btn_five:
                    TranxCashA.this.onKeyInput("5", InputAction.DIGIT);
                    break;
                case R.id.btn_six:
                    TranxCashA.this.onKeyInput("6", InputAction.DIGIT);
                    break;
                case R.id.btn_seven:
                    TranxCashA.this.onKeyInput("7", InputAction.DIGIT);
                    break;
                case R.id.btn_eight:
                    TranxCashA.this.onKeyInput("8", InputAction.DIGIT);
                    break;
                case R.id.btn_nine:
                    TranxCashA.this.onKeyInput("9", InputAction.DIGIT);
                    break;
                case R.id.btn_back:
                    TranxCashA.this.keyInputTask = new KeyInputTask(InputAction.BACKSPACE);
                    TranxCashA.this.keyInputTask.execute(new Void[0]);
                    break;
            }
        }

    };


    /**
     * Attached to the none button, which is visible while the received cash is below the total, so
     * the tap only warns.
     */
    private View.OnClickListener incorrectAmountListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            PaymentUtils.showAlert(TranxCashA.this, "", TranxCashA.this.getResources().getString(R.string.alert_incorrect_amount));
        }
    };

    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {

            // Input that is empty or exactly "0" skips reference validation and shows the
            // enter-amount alert instead.
            if (!TranxCashA.this.cashInput.equals("") && !TranxCashA.this.cashInput.equals("0")) {

                boolean isRefValid = true;

                // Stops at the first required reference left empty
                if (TranxCashA.this.ref1Section.getVisibility() == View.VISIBLE)
                    if (TranxCashA.this.merchantPreferences.ref1Enable.equals("2")) {
                        if ((TranxCashA.this.ref1Input.getText().toString().equals("")) || (TranxCashA.this.ref1Input.getText().toString() == null)) {
                            isRefValid = false;
                            // Focus moves to the first empty required field. Its focus listener
                            // clears the hint and opens the soft keyboard.
                            TranxCashA.this.ref1Input.requestFocus();
                        }
                    }

                if (isRefValid && TranxCashA.this.ref2Section.getVisibility() == View.VISIBLE) {
                    if (TranxCashA.this.merchantPreferences.ref2Enable.equals("2")) {
                        if ((TranxCashA.this.ref2Input.getText().toString().equals("")) || (TranxCashA.this.ref2Input.getText().toString() == null)) {

                            isRefValid = false;
                            TranxCashA.this.ref2Input.requestFocus();
                        }
                    }
                }

                if (isRefValid && TranxCashA.this.ref3Section.getVisibility() == View.VISIBLE) {
                    if (TranxCashA.this.merchantPreferences.ref3Enable.equals("2")) {
                        if ((TranxCashA.this.ref3Input.getText().toString().equals("")) || (TranxCashA.this.ref3Input.getText().toString() == null)) {

                            isRefValid = false;
                            TranxCashA.this.ref3Input.requestFocus();
                        }
                    }
                }

                if (isRefValid && TranxCashA.this.ref4Section.getVisibility() == View.VISIBLE) {
                    if (TranxCashA.this.merchantPreferences.ref4Enable.equals("2")) {
                        if ((TranxCashA.this.ref4Input.getText().toString().equals("")) || (TranxCashA.this.ref4Input.getText().toString() == null)) {

                            isRefValid = false;
                            TranxCashA.this.ref4Input.requestFocus();
                        }
                    }
                }

                if (!isRefValid) {
                    PaymentUtils.showAlert(TranxCashA.this, TranxCashA.this.getResources().getString(R.string.error), TranxCashA.this.getResources().getString(R.string.error_ref_required_field));
                    return;
                }

                String checkOrCash;

                // The method string sent to the controller follows the intent's isCheque flag, not
                // transactionType, though onCreate sets both the same way.
                if (TranxCashA.this.isCheque) {
                    checkOrCash = "cheque";
                } else {
                    checkOrCash = "cash";
                }

                // The processing dialog is shown before the call and is not cancelable. Only clear
                // dismisses it.
                TranxCashA.this.showMessage(TranxCashA.this.getResources().getString(R.string.msg_processing));
                // The received cash and change are not passed, only the normalized base amount and
                // the method. The tip and references stay reachable through this activity's
                // PaymentView getters.
                TranxCashA.this.transactionController.startCashChequeTransaction(TranxCashA.this.transactionType, PaymentUtils.normalizeAmount(TranxCashA.this.amount), checkOrCash);
                return;
            }
            else
            {
                PaymentUtils.showAlert(TranxCashA.this, TranxCashA.this.getResources().getString(R.string.header_enter_amount), TranxCashA.this.getResources().getString(R.string.alert_amount_msg));
            }
        }
    };

    /**
     * Builds a fresh task per press, since an AsyncTask can execute only once. It must be called
     * on the main thread.
     */
    public final void onKeyInput(String numberInput, int action) {

        this.keyInputTask = new KeyInputTask(numberInput, action);
        this.keyInputTask.execute(new Void[0]);
    }

    private void setContinueVisible(boolean continueVisible) {
        // Exactly one of Continue and none is visible.
        if (continueVisible) {
            this.continueButton.setVisibility(View.VISIBLE);
            this.noneButton.setVisibility(View.GONE);
            return;
        }
        this.continueButton.setVisibility(View.GONE);
        this.noneButton.setVisibility(View.VISIBLE);
    }

    /**
     * Posted by onActivityResult through uiHandler, so the reset runs as a later message on the
     * main looper.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public final void run() {

            TranxCashA.this.resetInput();
        }
    };

    public final void resetInput() {
        // 32 is SOFT_INPUT_ADJUST_PAN. Preferences are reloaded before resetInputs because resetInputs
        // formats zeros with currencyCode.
        getWindow().setSoftInputMode(32);
        this.merchantPreferences = new MerchantPreferences(this);
        resetInputs();
    }

    @Override
    public final void resetInputs() {

        this.ref1Input.setText("");
        this.ref2Input.setText("");
        this.ref3Input.setText("");
        this.ref4Input.setText("");
        this.amount = "";
        this.totalAmount = "";

        this.cashReceivedView.setText(PaymentUtils.formatAmount("0", this.merchantPreferences.currencyCode));
        this.cashChangeView.setText(PaymentUtils.formatAmount("0", this.merchantPreferences.currencyCode));
        this.totalAmountView.setText(PaymentUtils.formatAmount("0", this.merchantPreferences.currencyCode));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is used as an ordinal of AppConstants.DialogIntent. A code outside that range
        // throws ArrayIndexOutOfBoundsException.
        switch (AppConstants.DialogIntent.values()[requestCode]) {
            case none:
                return;
            // Only an OK result from the result dialog triggers a reset. Other results and other
            // request codes do nothing.
            case result_dialog_intent:
                if (resultCode == RESULT_OK) {
                    uiHandler.post(resetRunnable);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardview);

        // A missing extra defaults to false, which means cash mode.
        this.isCheque = getIntent().getBooleanExtra("isCheque", false);

        if (this.isCheque) {
            PaymentUtils.setActionBarTitle(this, getResources().getString(R.string.title_cheque));
        } else {
            PaymentUtils.setActionBarTitle(this, getResources().getString(R.string.title_cash));
        }

        this.continueButton = (Button) findViewById(R.id.reader_continue);
        this.noneButton = (Button) findViewById(R.id.reader_none);
        // Continue and none share the reader layout's buttons, relabelled here for entering
        // received cash.
        this.continueButton.setText(getResources().getString(R.string.recp_btn_ok));
        this.continueButton.setBackgroundResource(R.drawable.btn_primary_selector);
        this.noneButton.setText(getResources().getString(R.string.cash_enter_received_amt));
        this.totalAmountView = (TextView) findViewById(R.id.total_amount);
        this.currencyView = (TextView) findViewById(R.id.currency);
        this.cashSection = (LinearLayout) findViewById(R.id.cash_section);
        this.cashSection.setVisibility(View.VISIBLE);
        this.cashReceivedView = (TextView) findViewById(R.id.cash_received);
        this.cashChangeSection = (LinearLayout) findViewById(R.id.cash_change_section);
        this.cashChangeView = (TextView) findViewById(R.id.cash_change);
        this.ref1Input = ((EditText) findViewById(R.id.ref_1));
        this.ref2Input = ((EditText) findViewById(R.id.ref_2));
        this.ref3Input = ((EditText) findViewById(R.id.ref_3));
        this.ref4Input = ((EditText) findViewById(R.id.ref_4));
        this.ref1Label = ((TextView) findViewById(R.id.ref1_label));
        this.ref2Label = ((TextView) findViewById(R.id.ref2_label));
        this.ref3Label = ((TextView) findViewById(R.id.ref3_label));
        this.ref4Label = ((TextView) findViewById(R.id.ref4_label));
        this.ref1Section = ((LinearLayout) findViewById(R.id.ref1_section));
        this.ref2Section = ((LinearLayout) findViewById(R.id.ref2_section));
        this.ref3Section = ((LinearLayout) findViewById(R.id.ref3_section));
        this.ref4Section = ((LinearLayout) findViewById(R.id.ref4_section));
        this.btnOne = ((Button) findViewById(R.id.btn_one));
        this.btnTwo = ((Button) findViewById(R.id.btn_two));
        this.btnThree = ((Button) findViewById(R.id.btn_three));
        this.btnFour = ((Button) findViewById(R.id.btn_four));
        this.btnFive = ((Button) findViewById(R.id.btn_five));
        this.btnSix = ((Button) findViewById(R.id.btn_six));
        this.btnSeven = ((Button) findViewById(R.id.btn_seven));
        this.btnEight = ((Button) findViewById(R.id.btn_eight));
        this.btnNine = ((Button) findViewById(R.id.btn_nine));
        this.btnDoubleZero = ((Button) findViewById(R.id.btn_doublezero));
        this.btnZero = ((Button) findViewById(R.id.btn_zero));

        this.btnBack = ((LinearLayout) findViewById(R.id.btn_back));
        this.btnOne.setOnClickListener(this.keypadListener);
        this.btnTwo.setOnClickListener(this.keypadListener);
        this.btnThree.setOnClickListener(this.keypadListener);
        this.btnFour.setOnClickListener(this.keypadListener);
        this.btnFive.setOnClickListener(this.keypadListener);
        this.btnSix.setOnClickListener(this.keypadListener);
        this.btnSeven.setOnClickListener(this.keypadListener);
        this.btnEight.setOnClickListener(this.keypadListener);
        this.btnNine.setOnClickListener(this.keypadListener);
        this.btnZero.setOnClickListener(this.keypadListener);
        this.btnDoubleZero.setOnClickListener(this.keypadListener);
        this.btnBack.setOnClickListener(this.keypadListener);
        updateKeypadSize(getResources().getConfiguration().orientation);
        this.totalAmountView.setTextColor(getResources().getColor(R.color.cash_amount));
        // The total is display only and cannot be edited.
        this.totalAmountView.setEnabled(false);
        this.totalAmountView.requestFocus();
        // The activity starts on the none button until the received cash covers the total. Cheque
        // mode overrides this at the end of onCreate.
        setContinueVisible(false);


        // On gaining focus the hint is cleared and the keyboard shown. On losing it the hint goes
        // back to optional or required for enable values "1" and "2", and any other value leaves
        // it empty before the keyboard is hidden.
        this.ref1Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (hasFocus) {
                    TranxCashA.this.ref1Input.setHint("");
                    ((InputMethodManager) TranxCashA.this.getSystemService("input_method")).showSoftInput(TranxCashA.this.ref1Input, 0);
                } else {

                    if (TranxCashA.this.merchantPreferences.ref1Enable.equals("1")) {
                        TranxCashA.this.ref1Input.setHint(TranxCashA.this.getResources().getString(R.string.optional));
                    } else if (TranxCashA.this.merchantPreferences.ref1Enable.equals("2")) {
                        TranxCashA.this.ref1Input.setHint(TranxCashA.this.getResources().getString(R.string.required));
                    }
                    ((InputMethodManager) TranxCashA.this.getSystemService("input_method")).hideSoftInputFromWindow(TranxCashA.this.ref1Input.getWindowToken(), 0);
                }
            }
        });


        // Same focus handling as ref1, for ref2, using an early return instead of else.
        this.ref2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    TranxCashA.this.ref2Input.setHint("");
                    ((InputMethodManager) TranxCashA.this.getSystemService("input_method")).showSoftInput(TranxCashA.this.ref2Input, 0);
                    return;
                }

                if (TranxCashA.this.merchantPreferences.ref2Enable.equals("1")) {
                    TranxCashA.this.ref2Input.setHint(TranxCashA.this.getResources().getString(R.string.optional));

                } else if (TranxCashA.this.merchantPreferences.ref2Enable.equals("2")) {
                    TranxCashA.this.ref2Input.setHint(TranxCashA.this.getResources().getString(R.string.required));
                }

                ((InputMethodManager) TranxCashA.this.getSystemService("input_method")).hideSoftInputFromWindow(TranxCashA.this.ref2Input.getWindowToken(), 0);
            }
        });


        // Same focus handling as ref1, for ref3.
        this.ref3Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    TranxCashA.this.ref3Input.setHint("");
                    ((InputMethodManager) TranxCashA.this.getSystemService("input_method")).showSoftInput(TranxCashA.this.ref3Input, 0);
                    return;
                }

                if (TranxCashA.this.merchantPreferences.ref3Enable.equals("1")) {
                    TranxCashA.this.ref3Input.setHint(TranxCashA.this.getResources().getString(R.string.optional));

                } else if (TranxCashA.this.merchantPreferences.ref3Enable.equals("2")) {
                    TranxCashA.this.ref3Input.setHint(TranxCashA.this.getResources().getString(R.string.required));
                }

                ((InputMethodManager) TranxCashA.this.getSystemService("input_method")).hideSoftInputFromWindow(TranxCashA.this.ref3Input.getWindowToken(), 0);
            }
        });


        // Same focus handling as ref1, for ref4.
        this.ref4Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    TranxCashA.this.ref4Input.setHint("");
                    ((InputMethodManager) TranxCashA.this.getSystemService("input_method")).showSoftInput(TranxCashA.this.ref4Input, 0);
                    return;
                }

                if (TranxCashA.this.merchantPreferences.ref4Enable.equals("1")) {
                    TranxCashA.this.ref4Input.setHint(TranxCashA.this.getResources().getString(R.string.optional));

                } else if (TranxCashA.this.merchantPreferences.ref4Enable.equals("2")) {
                    TranxCashA.this.ref4Input.setHint(TranxCashA.this.getResources().getString(R.string.required));
                }

                ((InputMethodManager) TranxCashA.this.getSystemService("input_method")).hideSoftInputFromWindow(TranxCashA.this.ref4Input.getWindowToken(), 0);
            }
        });


        this.continueButton.setOnClickListener(this.continueListener);
        this.noneButton.setOnClickListener(this.incorrectAmountListener);
        // resetInput runs before the intent extras are read, so its clearing of amount,
        // totalAmount and the reference fields cannot wipe them. It builds its own
        // MerchantPreferences because resetInputs needs currencyCode.
        resetInput();
        // Created on the thread running onCreate, so posted runnables run on the main looper.
        // showMessage, showResult and onActivityResult all depend on it existing.
        if (this.uiHandler == null) {
            this.uiHandler = new Handler();
        }

        // Provisional value. The mode check at the end of onCreate sets the final one.
        this.transactionType = "cash";

        this.merchantPreferences = new MerchantPreferences(this);

        // Enable "1" shows the section as optional and "2" as required. Any other value hides it,
        // and a hidden section is skipped by continueListener's required check.
        if ((this.merchantPreferences.ref1Enable.equals("1")) || (this.merchantPreferences.ref1Enable.equals("2"))) {
            this.ref1Section.setVisibility(View.VISIBLE);
            this.ref1Label.setText(this.merchantPreferences.ref1Name);
            this.ref1Input.setHint(this.merchantPreferences.ref1Value);

            if (this.merchantPreferences.ref1Enable.equals("1")) {
                this.ref1Input.setHint(getResources().getString(R.string.optional));
            } else if (this.merchantPreferences.ref1Enable.equals("2")) {

                this.ref1Input.setHint(getResources().getString(R.string.required));
            }
        } else {
            this.ref1Section.setVisibility(View.GONE);
        }

        // Same visibility rule as ref1, for ref2.
        if ((this.merchantPreferences.ref2Enable.equals("1")) || (this.merchantPreferences.ref2Enable.equals("2"))) {
            this.ref2Section.setVisibility(View.VISIBLE);
            this.ref2Label.setText(this.merchantPreferences.ref2Name);
            this.ref2Input.setHint(this.merchantPreferences.ref2Value);

            if (this.merchantPreferences.ref2Enable.equals("1")) {

                this.ref2Input.setHint(getResources().getString(R.string.optional));
            } else if (this.merchantPreferences.ref2Enable.equals("2")) {
                this.ref2Input.setHint(getResources().getString(R.string.required));
            }
        } else {
            this.ref2Section.setVisibility(View.GONE);
        }

        // Same visibility rule as ref1, for ref3.
        if ((this.merchantPreferences.ref3Enable.equals("1")) || (this.merchantPreferences.ref3Enable.equals("2"))) {
            this.ref3Section.setVisibility(View.VISIBLE);
            this.ref3Label.setText(this.merchantPreferences.ref3Name);
            this.ref3Input.setHint(this.merchantPreferences.ref3Value);

            if (this.merchantPreferences.ref3Enable.equals("1")) {
                this.ref3Input.setHint(getResources().getString(R.string.optional));
            } else if (this.merchantPreferences.ref3Enable.equals("2")) {
                this.ref3Input.setHint(getResources().getString(R.string.required));
            }
        } else {
            this.ref3Section.setVisibility(View.GONE);
        }

          // Same visibility rule as ref1, for ref4.
          if ((this.merchantPreferences.ref4Enable.equals("1")) || (this.merchantPreferences.ref4Enable.equals("2"))) {
            this.ref4Section.setVisibility(View.VISIBLE);
            this.ref4Label.setText(this.merchantPreferences.ref4Name);
            this.ref4Input.setHint(this.merchantPreferences.ref4Value);

            if (this.merchantPreferences.ref4Enable.equals("1")) {
                this.ref4Input.setHint(getResources().getString(R.string.optional));
            } else if (this.merchantPreferences.ref4Enable.equals("2")) {
                this.ref4Input.setHint(getResources().getString(R.string.required));
            }
        } else {
            this.ref4Section.setVisibility(View.GONE);
        }

        // getStringExtra returns null for an absent extra, and the TextUtils.isEmpty checks below
        // treat null the same as empty.
        this.amount = getIntent().getStringExtra("amount");
        this.totalAmount = getIntent().getStringExtra("total_amount");
        this.tip = getIntent().getStringExtra("tip");

        String mRef1 = getIntent().getStringExtra("ref1");
        String mRef2 = getIntent().getStringExtra("ref2");
        String mRef3 = getIntent().getStringExtra("ref3");
        String mRef4 = getIntent().getStringExtra("ref4");

        // Intent references are copied only into visible fields, so hidden ones stay empty as
        // resetInputs left them.
        if ((this.merchantPreferences.ref1Enable.equals("1")) || (this.merchantPreferences.ref1Enable.equals("2")))
            this.ref1Input.setText(mRef1);

        if ((this.merchantPreferences.ref2Enable.equals("1")) || (this.merchantPreferences.ref2Enable.equals("2")))
            this.ref2Input.setText(mRef2);

        if ((this.merchantPreferences.ref3Enable.equals("1")) || (this.merchantPreferences.ref3Enable.equals("2")))
            this.ref3Input.setText(mRef3);

        if ((this.merchantPreferences.ref4Enable.equals("1")) || (this.merchantPreferences.ref4Enable.equals("2")))
            this.ref4Input.setText(mRef4);


        // With tips supported the total including tip is shown, otherwise the base amount is
        // shown. Either one falls back to a formatted zero when empty.
        if (MerchantPreferences.isTipsSupported()) {
            if (!TextUtils.isEmpty(totalAmount)) {
                this.totalAmountView.setText(PaymentUtils.formatAmount(this.totalAmount, this.merchantPreferences.currencyCode));

            } else {

                this.totalAmountView.setText(PaymentUtils.formatAmount("0", this.merchantPreferences.currencyCode));
            }
        } else if (!TextUtils.isEmpty(amount)) {

            this.totalAmountView.setText(PaymentUtils.formatAmount(amount, this.merchantPreferences.currencyCode));

        } else {

            this.totalAmountView.setText(PaymentUtils.formatAmount("0", this.merchantPreferences.currencyCode));
        }

        this.cashReceivedView.setText(PaymentUtils.formatAmount("0", this.merchantPreferences.currencyCode));
        this.cashChangeView.setText(PaymentUtils.formatAmount("0", this.merchantPreferences.currencyCode));

        // The controller is a shared instance, and setUiHandlers hands it this activity as the
        // view, with null for the second handler.
        transactionController = TransactionController.getInstance();
        transactionController.setUiHandlers(this, null);

        this.merchantPreferences = new MerchantPreferences(this);
        Long amtEnter = Long.valueOf(0L);
        if (!TextUtils.isEmpty(this.tip))
            amtEnter = Long.valueOf(Long.parseLong(PaymentUtils.toPlainAmount(this.tip)));

        // When fgsFlagFour is set and the symbol is not three characters long, the currency label
        // is hidden and the symbol is prefixed to the total text. This rewrites the total view
        // from totalAmount whatever isTipsSupported chose above.
        if ((this.merchantPreferences.fgsFlagFour) && (PaymentUtils.currencySymbol(this.merchantPreferences.currencyCode).length() != 3)) {
            this.currencyView.setVisibility(View.GONE);
            this.totalAmountView.setText(PaymentUtils.currencySymbol(this.merchantPreferences.currencyCode) + " " + PaymentUtils.formatAmount(this.totalAmount, this.merchantPreferences.currencyCode));

        } else {

            this.currencyView.setVisibility(View.VISIBLE);
            this.currencyView.setText(this.merchantPreferences.currencyCode);
        }

        // Cheque mode hides the cash section and the keypad. It seeds cashInput with the
        // normalized amount and shows Continue at once, so the only checks left are the
        // references.
        if (this.isCheque) {

            this.transactionType = "cheque";
            this.cashSection.setVisibility(View.GONE);
            this.cashInput = PaymentUtils.normalizeAmount(amount);
            setContinueVisible(true);

            LinearLayout pinpadLayout = (LinearLayout) findViewById(R.id.pinpad_layout);
            pinpadLayout.setVisibility(View.GONE);


        } else {
            this.transactionType = "cash";
            this.cashSection.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateKeypadSize(newConfig.orientation);
    }


    // Shows the progress dialog, or updates its message if it is already showing
    private synchronized Runnable createMessageRunnable(String message) {
        return new Runnable() {
            @Override
            public final void run() {
                // Nothing is shown once the activity is finishing, since a dialog attached to a
                // closing window can fail to show.
                if (TranxCashA.this.isFinishing()) {
                    return;
                }
                // A dialog that is already showing is reused. An empty message leaves its previous
                // text in place.
                if ((TranxCashA.this.dialog != null) && (TranxCashA.this.dialog.isShowing())) {
                    if (!TextUtils.isEmpty(message)) {
                        ((TextView) TranxCashA.this.dialog.findViewById(R.id.bodyMessage)).setVisibility(View.VISIBLE);
                        ((TextView) TranxCashA.this.dialog.findViewById(R.id.bodyMessage)).setText(message);
                    }
                    return;
                }
                TranxCashA.this.dialog = new Dialog(TranxCashA.this, android.R.style.Theme_Light);
                // Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before
                // setContentView.
                TranxCashA.this.dialog.requestWindowFeature(1);
                TranxCashA.this.dialog.setContentView(R.layout.initialize);
                ((TextView) TranxCashA.this.dialog.findViewById(R.id.bodyMessage)).setAnimation(AnimationUtils.loadAnimation(TranxCashA.this, R.anim.blink));
                if (!TextUtils.isEmpty(message)) {
                    ((TextView) TranxCashA.this.dialog.findViewById(R.id.bodyMessage)).setVisibility(View.VISIBLE);
                    ((TextView) TranxCashA.this.dialog.findViewById(R.id.bodyMessage)).setText(message);
                } else {
                    ((TextView) TranxCashA.this.dialog.findViewById(R.id.bodyMessage)).setVisibility(View.GONE);
                }
                // The dialog can't be dismissed by back or by touching outside it. Within this
                // file only clear closes it.
                TranxCashA.this.dialog.setCancelable(false);
                TranxCashA.this.dialog.show();
            }
        };
    }

    @Override
    public final String getRef1() {
        return this.ref1Input.getText().toString();
    }

    @Override
    public final String getRef2() {
        return this.ref2Input.getText().toString();
    }

    @Override
    public final String getRef3() {
        return this.ref3Input.getText().toString();
    }

    @Override
    public final String getRef4() {
        return this.ref4Input.getText().toString();
    }

    @Override
    public final String getMerchantPartnerKey() {
        return null;
    }

    @Override
    public final String getTotalAmount() {
        return PaymentUtils.sumAmounts(this.amount, this.tip, "0");
    }

    @Override
    public final String getTipAmount() {
        return PaymentUtils.normalizeAmount(this.tip);
    }

    @Override
    public final String getStaffPin() {
        return this.plans;
    }

    @Override
    public final History getHistory() {
        return this.history;
    }

    @Override
    public final String getCashbackAmount() {
        return null;
    }

    @Override
    public final String getCashAdvanceAmount() {
        return PaymentUtils.normalizeAmount("0");
    }

    @Override
    public final boolean isCashbackEnabled() {
        return false;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void resetProgressSteps() {
    }

    @Override
    public final void showDetails(LinkedHashMap<String, String> details) {
    }

    @Override
    public final void showFields(HashMap<String, String> fields) {
    }

    @Override
    public final void showMerchantList(ArrayList<String> merchants) {
    }

    @Override
    public final void showMessage(String message) {
        this.uiHandler.post(createMessageRunnable(message));
    }

    @Override
    public final void showProgress(TransactionInterfaceListener.TRANXPROGRESS progress) {
    }

    @Override
    public final void setBatteryLevel(int level) {
    }

    @Override
    public final void showReceipt(HashMap<String, String> mPaymentReceipt) {

        String transaction_response_code = mPaymentReceipt.get("transaction_response_code");
        String transaction_message = mPaymentReceipt.get("transaction_message");

        // "0" is the only response code treated as success; a missing code is a failure.
        if ("0".equals(transaction_response_code)) {
            // j becomes 1 when the tip parses above zero. A null, empty or zero tip keeps j at 0
            // and selects the plain cash message.
            int j = 0;
            Long tipEnter = Long.valueOf(0L);
            String str = this.tip;
            if ((str != null) && (!TextUtils.isEmpty(str)))
                tipEnter = Long.valueOf(Long.parseLong(PaymentUtils.toPlainAmount(this.tip)));

            if (tipEnter.longValue() > 0L) {
                j = 1;
            } else {
                j = 0;
            }

            String message = null;

            if (j != 0) {
                String tipFormat = PaymentUtils.formatAmount(this.tip, this.merchantPreferences.currencyCode);

                String mToPayWithTip;

                // fgsFlagFour prefixes the currency symbol, and otherwise the currency code
                // prefixes the text.
                if (this.merchantPreferences.fgsFlagFour) {
                    mToPayWithTip = new StringBuilder().append(PaymentUtils.currencySymbol(this.merchantPreferences.currencyCode)).append(" ").append(tipFormat).toString();
                } else {
                    mToPayWithTip = new StringBuilder().append(this.merchantPreferences.currencyCode).append(" ").append(tipFormat).toString();
                }

                String mformtotalwithtip = getResources().getString(R.string.cashtip_successful_message);

                String mTotalAmt;

                if (this.merchantPreferences.fgsFlagFour) {
                    mTotalAmt = new StringBuilder().append(PaymentUtils.currencySymbol(this.merchantPreferences.currencyCode)).append(" ").append(PaymentUtils.formatAmount(this.totalAmount, this.merchantPreferences.currencyCode)).toString();
                } else {
                    // This branch reuses the total view's displayed text, which onCreate already
                    // formatted, rather than reformatting totalAmount.
                    mTotalAmt = new StringBuilder().append(this.merchantPreferences.currencyCode).append(" ").append(this.totalAmountView.getText().toString()).toString();
                }

                // The format resource takes the total first and the tip second, so its
                // placeholders must match that order.
                message = String.format(mformtotalwithtip, new Object[]{mTotalAmt, mToPayWithTip});
            } else {

                String mformtotal = getResources().getString(R.string.cash_successful_message);

                String mTotalAmt;

                if (this.merchantPreferences.fgsFlagFour) {
                    mTotalAmt = new StringBuilder().append(PaymentUtils.currencySymbol(this.merchantPreferences.currencyCode)).append(" ").append(PaymentUtils.formatAmount(this.totalAmount, this.merchantPreferences.currencyCode)).toString();

                } else {

                    mTotalAmt = new StringBuilder().append(this.merchantPreferences.currencyCode).append(" ").append(this.totalAmountView.getText().toString()).toString();
                }

                message = String.format(mformtotal, new Object[]{mTotalAmt});
            }

            // Acknowledging the success dialog sets RESULT_OK and finishes the activity.
            PaymentUtils.showAlertDialogWithCancel(this, getResources().getString(R.string.cash_successful_header), message, null, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {

                    Intent resultIntent = new Intent();
                    TranxCashA.this.setResult(RESULT_OK, resultIntent);
                    TranxCashA.this.finish();
                }
            }, "", "");
            return;
        }

        // For a response code "51" the title reads "Error 51". A missing code or message is
        // printed as "null". This path also returns RESULT_OK, so the caller can't tell failure
        // from success by the result code.
        PaymentUtils.showAlertDialogWithCancel(this, "Error " + transaction_response_code, transaction_message + " Please contact support.", null, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {

                Intent resultIntent = new Intent();
                TranxCashA.this.setResult(RESULT_OK, resultIntent);
                TranxCashA.this.finish();
            }
        }, "", "");

    }

    @Override
    public final void showResult(final String title, final String message) {
        // Posted so the alert is built on the main looper whatever thread the controller calls
        // from.
        this.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                PaymentUtils.showAlert(TranxCashA.this, title, message);
            }
        });
    }

    @Override
    public final void showSummary(HashMap<String, String> summary) {
    }

    @Override
    public final void showTransaction(HashMap<String, String> transaction, String type) {
    }

    @Override
    public final void clear() {
        // Dismisses on the main thread but keeps the field. The next createMessageRunnable sees a
        // dialog that is not showing and builds a new one.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (TranxCashA.this.dialog != null)
                    TranxCashA.this.dialog.dismiss();
            }
        });
    }

    @Override
    public final void dismissDialog() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Up navigation finishes without calling setResult, so the caller receives the default
            // RESULT_CANCELED.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void showDialog(final String title, final String message,
                                 final DialogInterface.OnClickListener onOk,
                                 final DialogInterface.OnClickListener onCancel,
                                 final String strOk,
                                 final String strCancel) {
        // Wrapped in runOnUiThread so the controller can request the dialog from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PaymentUtils.showAlertDialogWithCancel(TranxCashA.this, title, message, onOk, onCancel, strOk, strCancel);
            }
        });
    }


    @Override
    public final void setField(final String title, final String message) {
        // setField and setLabel below both just show a simple alert with the given title and
        // message on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PaymentUtils.showAlert(TranxCashA.this, title, message);
            }
        });
    }

    @Override
    public final void setLabel(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PaymentUtils.showAlert(TranxCashA.this, title, message);
            }
        });
    }
}
