/*
 * Refunds a past cash or cheque payment. It loads the payment's History from the launching Intent,
 * shows that amount on an on-screen keypad where it can be edited, and collects up to four
 * reference fields configured in the merchant preferences. On confirm it hands the amount and a
 * "cash" or "cheque" card type to TransactionController. As a PaymentView it also supplies the
 * amount, tip, references and History through the getters below, and presents progress and the
 * outcome through showMessage, clear and showReceipt. amountInput is the shared state: a digit
 * string with no separators that the keypad, payListener and getTotalAmount all read.
 */
package com.lanmenex.swiffpay.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.reader.TransactionController;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.adapters.AppConstants.DialogIntent;
import com.lanmenex.swiffpay.contract.PaymentView;
import com.velsafen.sdk.History;
import com.velsafen.sdk.TransactionInterfaceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class TranxRefundCashCheque extends AppCompatActivity implements PaymentView {
    /**
     * Created in onCreate if still null. showMessage, showResult and onActivityResult post their
     * UI work through it, so they rely on onCreate having run.
     */
    private Handler handler;
    /**
     * Each refNSection wraps one reference label and its input. Its visibility, set in onCreate
     * from refNEnable, decides whether payListener checks that reference at all.
     */
    private LinearLayout backLayout,ref1Section,ref2Section,ref3Section,ref4Section;
    private MerchantPreferences settings;
    private Button continueButton, noneButton;
    private Button oneButton, twoButton, threeButton, fourButton, fiveButton, sixButton, sevenButton, eightButton, nineButton, zeroButton, doubleZeroButton;
    private TextView totalText, currencyText, ref1Label,ref2Label,ref3Label,ref4Label;
    private EditText ref1Input, ref2Input, ref3Input, ref4Input;

    /**
     * amountInput holds digits only, e.g. "1250". formattedTotal and tipAmount are filled in
     * onCreate, where transactionType also becomes "refund".
     */
    private String transactionType = "", amountInput = "", formattedTotal = "", tipAmount = "";
    /**
     * Upper bound on the length of amountInput. A key press that would take it past 12 characters
     * is ignored whole.
     */
    private int maxDigits = 12;

    /**
     * The past payment being refunded, read from the "History" Intent extra. Its amount seeds
     * amountInput, its tip seeds tipAmount, and getHistory returns it.
     */
    History history;
    private String pendingText = "";
    /**
     * One progress dialog, reused by the runnables from buildProgressDialog and dismissed by
     * clear.
     */
    private Dialog progressDialog;
    private String reference;
    TransactionController transactionService;

    /**
     * Read from the "isCheque" Intent extra. It picks "cheque" or "cash" as the card type sent
     * when the refund is confirmed.
     */
    private boolean isCheque = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardview);
        // The title uses the card refund string for both the cash and the cheque case.
        PaymentUtils.setActionBarTitle(TranxRefundCashCheque.this, getResources().getString(R.string.title_card_refund));


        // If the extra is missing the value is false, so the refund is then sent as cash.
        isCheque = getIntent().getBooleanExtra("isCheque", false);

        continueButton = (Button) findViewById(R.id.reader_continue);
        noneButton = (Button) findViewById(R.id.reader_none);
        // This label is replaced by the confirm-refund text near the end of onCreate; only the
        // background style set on the next line stays.
        continueButton.setText(getResources().getString(R.string.recp_btn_ok));
        continueButton.setBackgroundResource(R.drawable.btn_primary_selector);
        // noneButton is shown while no amount is selected. A tap on it only shows the
        // incorrect-amount alert.
        noneButton.setText(getResources().getString(R.string.cash_enter_received_amt));
        totalText = (TextView) findViewById(R.id.total_amount);
        currencyText = (TextView) findViewById(R.id.currency);
        ref1Input = (EditText) findViewById(R.id.ref_1);
        ref2Input = (EditText) findViewById(R.id.ref_2);
        ref3Input = (EditText) findViewById(R.id.ref_3);
        ref4Input = (EditText) findViewById(R.id.ref_4);
        ref1Label = (TextView) findViewById(R.id.ref1_label);
        ref2Label = (TextView) findViewById(R.id.ref2_label);
        ref3Label = (TextView) findViewById(R.id.ref3_label);
        ref4Label = (TextView) findViewById(R.id.ref4_label);
        ref1Section = (LinearLayout) findViewById(R.id.ref1_section);
        ref2Section = (LinearLayout) findViewById(R.id.ref2_section);
        ref3Section = (LinearLayout) findViewById(R.id.ref3_section);
        ref4Section = (LinearLayout) findViewById(R.id.ref4_section);


        oneButton = (Button) findViewById(R.id.btn_one);
        twoButton = (Button) findViewById(R.id.btn_two);
        threeButton = (Button) findViewById(R.id.btn_three);
        fourButton = (Button) findViewById(R.id.btn_four);
        fiveButton = (Button) findViewById(R.id.btn_five);
        sixButton = (Button) findViewById(R.id.btn_six);
        sevenButton = (Button) findViewById(R.id.btn_seven);
        eightButton = (Button) findViewById(R.id.btn_eight);
        nineButton = (Button) findViewById(R.id.btn_nine);
        doubleZeroButton = (Button) findViewById(R.id.btn_doublezero);
        zeroButton = (Button) findViewById(R.id.btn_zero);
        backLayout = (LinearLayout) findViewById(R.id.btn_back);

        oneButton.setOnClickListener(keypadListener);
        twoButton.setOnClickListener(keypadListener);
        threeButton.setOnClickListener(keypadListener);
        fourButton.setOnClickListener(keypadListener);
        fiveButton.setOnClickListener(keypadListener);
        sixButton.setOnClickListener(keypadListener);
        sevenButton.setOnClickListener(keypadListener);
        eightButton.setOnClickListener(keypadListener);
        nineButton.setOnClickListener(keypadListener);
        zeroButton.setOnClickListener(keypadListener);
        doubleZeroButton.setOnClickListener(keypadListener);
        backLayout.setOnClickListener(keypadListener);
        // Keypad text size is set from the current orientation once here, and again on every
        // configuration change.
        final Configuration config = getResources().getConfiguration();
        applyOrientation(config.orientation);
        // Tapping the total clears focus from all four reference inputs. This runs their focus
        // listeners, which hide the soft keyboard and restore the hints.
        totalText.setEnabled(true);
        totalText.setOnClickListener(clearFocusListener);
        // The confirm button starts hidden. It is shown at the end of onCreate, once the History
        // amount has been loaded.
        setButtonsVisible(false);


        // On gaining focus the hint is cleared and the soft keyboard shown. On losing focus the
        // hint returns to the optional text for enable value "1" or the required text for "2", and
        // the keyboard is hidden. Any other enable value leaves the hint empty. The callback reads
        // settings, which refreshView loads.
        ref1Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {


                if (hasFocus) {
                    ref1Input.setHint("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(ref1Input, 0);

                } else {
                    if (settings.ref1Enable.equals("1")) {
                        ref1Input.setHint(getResources().getString(R.string.optional));
                    } else if (settings.ref1Enable.equals("2")) {
                        ref1Input.setHint(getResources().getString(R.string.required));
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ref1Input.getWindowToken(), 0);
                }
            }
        });
        // Same focus handling as the first reference, driven by ref2Enable.
        ref2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {


                if (hasFocus) {
                    ref2Input.setHint("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(ref2Input, 0);

                } else {
                    if (settings.ref2Enable.equals("1")) {
                        ref2Input.setHint(getResources().getString(R.string.optional));
                    } else if (settings.ref2Enable.equals("2")) {
                        ref2Input.setHint(getResources().getString(R.string.required));
                    }

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(ref2Input.getWindowToken(), 0);
                }
            }
        });

        // Same focus handling as the first reference, driven by ref3Enable.
        ref3Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    ref3Input.setHint("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(ref3Input, 0);

                } else {
                    if (settings.ref3Enable.equals("1")) {
                        ref3Input.setHint(getResources().getString(R.string.optional));
                    } else if (settings.ref3Enable.equals("2")) {
                        ref3Input.setHint(getResources().getString(R.string.required));
                    }

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(ref3Input.getWindowToken(), 0);
                }
            }
        });


        // Same focus handling as the first reference, driven by ref4Enable.
        ref4Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    ref4Input.setHint("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(ref4Input, 0);

                } else {
                    if (settings.ref4Enable.equals("1")) {
                        ref4Input.setHint(getResources().getString(R.string.optional));
                    } else if (settings.ref4Enable.equals("2")) {
                        ref4Input.setHint(getResources().getString(R.string.required));
                    }

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(ref4Input.getWindowToken(), 0);
                }
            }
        });

        // Confirm runs the amount and reference checks and then the transaction. The other button
        // only warns about the amount.
        continueButton.setOnClickListener(payListener);
        noneButton.setOnClickListener(incorrectAmountListener);

        // Must run before the History values below are loaded. refreshView ends in resetInputs, which
        // empties amountInput and the reference fields and sets the total display to zero, so
        // calling it later would wipe the refund amount.
        refreshView();
        if (handler == null) {
            handler = new Handler();
        }


        // The launching Intent must carry a History parcelable under "History". Without it history
        // is null and reading its amount below throws a NullPointerException.
        history = (History) getIntent().getParcelableExtra("History");

        String amount = history.amount;

        // Strips commas, dots, spaces and apostrophes, so an amount such as "1,234.50" becomes
        // "123450". The keypad then appends to or trims this string.
        amountInput = history.amount.replace(",", "").replace(".", "").replace(" ", "").replace("'", "");

        // The first display uses the History's own currency code. Later keypad updates format with
        // settings.currencyCode instead.
        totalText.setText(PaymentUtils.formatAmount(history.amount, history.currency_code));

        // Reloaded after refreshView, so the reference setup below reads the current preferences.
        settings = new MerchantPreferences(TranxRefundCashCheque.this);


        // A reference is shown for enable value "1" (optional) or "2" (required). Any other value
        // hides it, and payListener then skips it.
        if (settings.ref1Enable.equals("1") || settings.ref1Enable.equals("2")) {
            ref1Section.setVisibility(View.VISIBLE);
            ref1Label.setText(settings.ref1Name);
            // The configured ref1Value hint is replaced at once by the optional or required text,
            // because the enable value in this branch is always "1" or "2".
            ref1Input.setHint(settings.ref1Value);
            if (settings.ref1Enable.equals("1")) {
                ref1Input.setHint(getResources().getString(R.string.optional));
            } else if (settings.ref1Enable.equals("2")) {
                ref1Input.setHint(getResources().getString(R.string.required));
            }
        } else {
            ref1Section.setVisibility(View.GONE);

        }

        // Same rules as the first reference, using the ref2 preferences.
        if (settings.ref2Enable.equals("1") || settings.ref2Enable.equals("2")) {
            ref2Section.setVisibility(View.VISIBLE);
            ref2Label.setText(settings.ref2Name);
            ref2Input.setHint(settings.ref2Value);
            if (settings.ref2Enable.equals("1")) {
                ref2Input.setHint(getResources().getString(R.string.optional));
            } else if (settings.ref2Enable.equals("2")) {
                ref2Input.setHint(getResources().getString(R.string.required));
            }
        } else {
            ref2Section.setVisibility(View.GONE);
        }

        // Same rules as the first reference, using the ref3 preferences.
        if (settings.ref3Enable.equals("1") || settings.ref3Enable.equals("2")) {
            ref3Section.setVisibility(View.VISIBLE);
            ref3Label.setText(settings.ref3Name);
            ref3Input.setHint(settings.ref3Value);
            if (settings.ref3Enable.equals("1")) {
                ref3Input.setHint(getResources().getString(R.string.optional));
            } else if (settings.ref3Enable.equals("2")) {
                ref3Input.setHint(getResources().getString(R.string.required));
            }
        } else {
            ref3Section.setVisibility(View.GONE);
        }

        // Same rules as the first reference, using the ref4 preferences.
        if (settings.ref4Enable.equals("1") || settings.ref4Enable.equals("2")) {
            ref4Section.setVisibility(View.VISIBLE);
            ref4Label.setText(settings.ref4Name);
            ref4Input.setHint(settings.ref4Value);
            if (settings.ref4Enable.equals("1")) {
                ref4Input.setHint(getResources().getString(R.string.optional));
            } else if (settings.ref4Enable.equals("2")) {
                ref4Input.setHint(getResources().getString(R.string.required));
            }
        } else {
            ref4Section.setVisibility(View.GONE);
        }

        // From here on amountInput holds history.amount with its separators removed, as built
        // above. Keypad digits, the back key and payListener all work on
        // this string.
        formattedTotal = PaymentUtils.formatAmountWithPattern(PaymentUtils.normalizeAmount(amountInput), settings.currencyCode, true);
        // Tip of the original payment. It decides which success message showReceipt uses.
        tipAmount = history.tip;

        // Controller obtained from getInstance. setUiHandlers then passes this activity to it as
        // the PaymentView.
        transactionService = TransactionController.getInstance();

        // Set Handlers
        transactionService.setUiHandlers(this, null);

        settings = new MerchantPreferences(TranxRefundCashCheque.this);
        // Parses the tip as a whole number. If the plain form returned by toPlainAmount is not
        // numeric, parseLong throws NumberFormatException and onCreate stops here.
        Long tip = 0L;

        if (!TextUtils.isEmpty(tipAmount)) {
            tip = Long.parseLong(PaymentUtils.toPlainAmount(tipAmount));
        }

        // From here the confirm button reads as a refund, and "refund" is the transaction type
        // payListener sends.
        continueButton.setText(getResources().getString(R.string.confirm_refund));
        transactionType = "refund";


        // Shows the confirm button and hides the incorrect-amount button, since an amount is now
        // in place.
        setButtonsVisible(true);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the keypad text size for the new orientation without recreating the activity.
        applyOrientation(newConfig.orientation);

    }

    /**
     * Sets one size in sp on all eleven digit buttons. The back key is a layout and keeps its own
     * size.
     */
    private void applyTextSize(final int textSize) {
        oneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        twoButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        threeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        fourButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        fiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        sixButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        sevenButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        eightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        nineButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        doubleZeroButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        zeroButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);


    }

    /**
     * Reloads preferences, clears all inputs and sets the currency label. It runs from onCreate
     * and, through refreshRunnable, after a result dialog returns OK. Each call empties
     * amountInput, so after the refreshRunnable path the refund amount has to be keyed again.
     */
    public final void refreshView() {


        // Pans the window instead of resizing it when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Store reference to account settings


        settings = new MerchantPreferences(TranxRefundCashCheque.this);

        // settings must be loaded before this call, because resetInputs formats the zero total
        // with settings.currencyCode.
        resetInputs();

        // fgsFlagFour chooses between the currency symbol and the currency code for the label.
        currencyText.setText(settings.fgsFlagFour ? PaymentUtils.currencySymbol(settings.currencyCode) : settings.currencyCode);
    }

    @Override
    public final void resetInputs() {

        ref1Input.setText("");
        ref2Input.setText("");
        ref3Input.setText("");
        ref4Input.setText("");
        amountInput = "";
        formattedTotal = "";
        totalText.setText(PaymentUtils.formatAmount("0", settings.currencyCode));

    }

    /*
     * On Activity Result Logic
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // requestCode is used as an index into DialogIntent, so only codes equal to a DialogIntent
        // ordinal are valid. Any other value throws ArrayIndexOutOfBoundsException.
        DialogIntent result = DialogIntent.values()[requestCode];

        switch (result) {
            case none:
                return;

            case result_dialog_intent:

                // Only an OK result refreshes the screen. The refresh is posted to the handler
                // rather than run inline.
                if (resultCode == RESULT_OK) {
                    handler.post(refreshRunnable);
                }

                break;

            default:
                break;
        }
    }

    private void applyOrientation(final int orientation) {

        // Portrait and landscape get 40 sp. Any other value, such as ORIENTATION_UNDEFINED, gets
        // 80 sp.
        if (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyTextSize(40);
        } else {
            applyTextSize(80);
        }
    }

    @Override
    public void onResume() {
        // Below Honeycomb, or when the is_tablet resource is false, the screen is locked to
        // portrait before the superclass resumes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !getResources().getBoolean(R.bool.is_tablet)) {
            // Force portrait orientation on phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onResume();
    }

    /**
     * Shows the confirm button when an amount is selected, otherwise the none button.
     *
     * @param isAmountSelected
     */
    private void setButtonsVisible(final boolean isAmountSelected) {
        if (isAmountSelected) {
            continueButton.setVisibility(View.VISIBLE);
            noneButton.setVisibility(View.GONE);
        } else {
            continueButton.setVisibility(View.GONE);
            noneButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used by the total display. Clearing focus fires each reference's focus listener with
     * hasFocus false.
     */
    private final View.OnClickListener clearFocusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ref1Input.clearFocus();
            ref2Input.clearFocus();
            ref3Input.clearFocus();
            ref4Input.clearFocus();

        }
    };

    /**
     * Each digit key appends its digits to amountInput when the result stays within maxDigits,
     * then re-renders the total with formatAmount and the merchant currency. Example: from "1250",
     * pressing 3 gives "12503". With 11 digits already entered, "00" would make 13 and is ignored
     * entirely.
     */
    private View.OnClickListener keypadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_one:


                    // The condition can only match for the zero keys, so keys 1 to 9 always take
                    // the else branch and are limited only by maxDigits.
                    if(("1".equals("0") || "1".equals("00")) && (amountInput.length() == 0)){

                    } else {
                        if (amountInput.length() + "1".length() <= maxDigits) {
                            amountInput += "1";
                            totalText.setText(PaymentUtils.formatAmount(amountInput, settings.currencyCode));
                        }
                    }

                    break;
                case R.id.btn_two:
                    if(("2".equals("0") || "2".equals("00")) && (amountInput.length() == 0)){
                    } else {
                        if (amountInput.length() + "2".length() <= maxDigits) {
                            amountInput += "2";
                            totalText.setText(PaymentUtils.formatAmount(amountInput, settings.currencyCode));
                        }
                    }
                    break;
                case R.id.btn_three:
                    if(("3".equals("0") || "3".equals("00")) && (amountInput.length() == 0)){
                    } else {
                        if (amountInput.length() + "3".length() <= maxDigits) {
                            amountInput += "3";
                            totalText.setText(PaymentUtils.formatAmount(amountInput, settings.currencyCode));
                        }
                    }
                    break;
                case R.id.btn_four:
                    if(("4".equals("0") || "4".equals("00")) && (amountInput.length() == 0)){
                    } else {
                        if (amountInput.length() + "4".length() <= maxDigits) {
                            amountInput += "4";
                            totalText.setText(PaymentUtils.formatAmount(amountInput, settings.currencyCode));
                        }
                    }
                    break;
                case R.id.btn_five:
                    if(("5".equals("0") || "5".equals("00")) && (amountInput.length() == 0)){
                    } else {
                        if (amountInput.length() + "5".length() <= maxDigits) {
                            amountInput += "5";
                            totalText.setText(PaymentUtils.formatAmount(amountInput, settings.currencyCode));
                        }
                    }
                    break;
                case R.id.btn_six:
                    if(("6".equals("0") || "6".equals("00")) && (amountInput.length() == 0)){
                    } else {
                        if (amountInput.length() + "6".length() <= maxDigits) {
                            amountInput += "6";
                            totalText.setText(PaymentUtils.formatAmount(amountInput, settings.currencyCode));
                        }
                    }
                    break;
                case R.id.btn_seven:
                    if(("7".equals("0") || "7".equals("00")) && (amountInput.length() == 0)){
                    } else {
                        if (amountInput.length() + "7".length() <= maxDigits) {
                            amountInput += "7";
                            totalText.setText(PaymentUtils.formatAmount(amountInput, settings.currencyCode));
                        }
                    }
                    break;
                case R.id.btn_eight:
                    if(("8".equals("0") || "8".equals("00")) && (amountInput.length() == 0)){
                    } else {
                        if (amountInput.length() + "8".length() <= maxDigits) {
                            amountInput += "8";
                            totalText.setText(PaymentUtils.formatAmount(amountInput, settings.currencyCode));
                        }
                    }
                    break;
                case R.id.btn_nine:
                    if(("9".equals("0") || "9".equals("00")) && (amountInput.length() == 0)){
                    } else {
                        if (amountInput.length() + "9".length() <= maxDigits) {
                            amountInput += "9";
                            totalText.setText(PaymentUtils.formatAmount(amountInput, settings.currencyCode));
                        }
                    }
                    break;
                case R.id.btn_zero:
                    // The zero key does nothing while amountInput is empty, so a keyed amount
                    // never begins with "0".
                    if(("0".equals("0") || "0".equals("00")) && (amountInput.length() == 0)){
                    } else {
                        if (amountInput.length() + "0".length() <= maxDigits) {
                            amountInput += "0";
                            totalText.setText(PaymentUtils.formatAmount(amountInput, settings.currencyCode));
                        }
                    }
                    break;
                case R.id.btn_doublezero:
                    // The same rule applies to "00": nothing happens on an empty amount, and both
                    // digits must fit within maxDigits.
                    if(("00".equals("0") || "00".equals("00")) && (amountInput.length() == 0)){
                    } else {
                        if (amountInput.length() + "00".length() <= maxDigits) {
                            amountInput += "00";
                            totalText.setText(PaymentUtils.formatAmount(amountInput, settings.currencyCode));
                        }
                    }
                    break;
                case R.id.btn_back:
                    // Back removes one character. Once the string is empty the display shows a
                    // formatted zero, and further back presses do nothing.
                    if(!TextUtils.isEmpty(amountInput)) {
                        amountInput = amountInput.substring(0, amountInput.length() - 1);

                        if (amountInput.equals("")) {
                            totalText.setText(PaymentUtils.formatAmount("0", settings.currencyCode));
                        } else {
                            totalText.setText(PaymentUtils.formatAmount(amountInput, settings.currencyCode));
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Bound to the button shown while no amount is selected. It only warns and starts nothing.
     */
    private View.OnClickListener incorrectAmountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PaymentUtils.showAlert(TranxRefundCashCheque.this,"", getResources().getString(R.string.alert_incorrect_amount));
        }
    };


    private View.OnClickListener payListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {


            // Only the exact strings "" and "0" are caught here. Every other amount goes on to the
            // reference checks.
            if(amountInput.equals("")||amountInput.equals("0")) {
                PaymentUtils.showAlert(TranxRefundCashCheque.this, getResources().getString(R.string.header_enter_amount), getResources().getString(R.string.alert_amount_msg));
            } else {


                boolean isVerified = true;

                // Stop at the first visible required reference that is empty
                if (ref1Section.getVisibility() == View.VISIBLE) {
                    // Only enable value "2" makes a reference required. An optional reference may
                    // be left empty.
                    if (settings.ref1Enable.equals("2")) {
                        if (ref1Input.getText().toString().equals("") || ref1Input.getText().toString() == null) {
                            ref1Input.requestFocus();
                            isVerified = false;
                        }
                    }
                }
                if (isVerified && ref2Section.getVisibility() == View.VISIBLE) {
                    if (settings.ref2Enable.equals("2")) {
                        if (ref2Input.getText().toString().equals("") || ref2Input.getText().toString() == null) {
                            ref2Input.requestFocus();
                            isVerified = false;
                        }
                    }
                }
                if (isVerified && ref3Section.getVisibility() == View.VISIBLE) {
                    if (settings.ref3Enable.equals("2")) {
                        if (ref3Input.getText().toString().equals("") || ref3Input.getText().toString() == null) {
                            ref3Input.requestFocus();
                            isVerified = false;
                        }
                    }
                }
                if (isVerified && ref4Section.getVisibility() == View.VISIBLE) {
                    if (settings.ref4Enable.equals("2")) {
                        if (ref4Input.getText().toString().equals("") || ref4Input.getText().toString() == null) {
                            ref4Input.requestFocus();
                            isVerified = false;
                        }
                    }
                }

                // Once every visible required reference has text, the card type is taken from
                // isCheque and the refund starts.
                if (isVerified) {
                    String cardType = "";
                    if(isCheque){
                        cardType = "cheque";
                    }else{
                        cardType = "cash";
                    }

                    // showMessage posts the progress dialog to the handler. The dialog therefore
                    // appears after this click handler returns, by which time
                    // startCashChequeTransaction has already been called.
                    showMessage(getResources().getString(R.string.msg_processing));

                    // Sends transactionType "refund", the normalized amountInput and "cash" or
                    // "cheque".
                    transactionService.startCashChequeTransaction(transactionType, PaymentUtils.normalizeAmount(amountInput), cardType);
                } else {
                    // Shown when a required reference is empty. Focus has already been moved to
                    // that field.
                    PaymentUtils.showAlert(TranxRefundCashCheque.this, getResources().getString(R.string.error), getResources().getString(R.string.error_ref_required_field));
                }
            }
        }
    };

    /**
     * Returns a Runnable instead of showing the dialog directly, so the dialog work happens when
     * the handler runs it.
     */
    private synchronized Runnable buildProgressDialog(final String msg) {
        return new Runnable() {
            public void run() {
                // Nothing is shown once the activity is finishing.
                if (isFinishing())
                    return;
                // A new full-screen dialog is built when none exists or the last one is no longer
                // showing. Otherwise the dialog already showing is reused.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = new Dialog(TranxRefundCashCheque.this, android.R.style.Theme_Light);

                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.initialize);

                    TextView bodyTextView = (TextView) progressDialog.findViewById(R.id.bodyMessage);
                    Animation mAnimation = AnimationUtils.loadAnimation(TranxRefundCashCheque.this,
                            R.anim.blink);
                    bodyTextView.setAnimation(mAnimation);
                    // An empty or null message hides the body text instead of showing a blank
                    // line.
                    if (!TextUtils.isEmpty(msg)) {
                        ((TextView) progressDialog.findViewById(R.id.bodyMessage)).setVisibility(View.VISIBLE);
                        ((TextView) progressDialog.findViewById(R.id.bodyMessage)).setText(msg);
                    } else {
                        ((TextView) progressDialog.findViewById(R.id.bodyMessage)).setVisibility(View.GONE);

                    }

                    // The user cannot cancel it; only clear dismisses it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();


                } else { // dialog already showing
                    if (!TextUtils.isEmpty(msg)) {
                        ((TextView) progressDialog.findViewById(R.id.bodyMessage)).setVisibility(View.VISIBLE);
                        ((TextView) progressDialog.findViewById(R.id.bodyMessage)).setText(msg);
                    }   else {
                        // leave the message that was there before
                    }
                }

                return;
            }
        };
    }



    /**
     * Posted from onActivityResult. It reruns refreshView, which resets the references and the
     * amount.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshView();
        }
    };

    /**
     * Field lists are ignored here; showSummary below ignores summaries as well.
     */
    @Override
    public final void showFields(HashMap<String, String> fields) {
    }

    @Override
    public final void showSummary(HashMap<String, String> summary) {

    }

    /**
     * Returns the keyed amount in the form normalizeAmount gives. This is the same value
     * payListener passes to startCashChequeTransaction.
     */
    @Override
    public final String getTotalAmount() {
        String amount = String.format("getAmount %s %s",amountInput,tipAmount);

        // The formatted string is not returned. The caller gets amountInput converted by
        // normalizeAmount.
        return PaymentUtils.normalizeAmount(amountInput);
    }

    @Override
    public final String getTipAmount() {
        // Reads the tip straight from history, the same source the tipAmount field was set from in
        // onCreate.
        return PaymentUtils.normalizeAmount(history.tip);
    }

    @Override
    public final String getCashbackAmount() {
        // No cashback on this refund screen; isCashbackEnabled also returns false.
        return null;
    }

    /**
     * Response code "0" means success. Any other code, including a missing one, leads to the error
     * dialog built from transaction_message.
     */
    @Override
    public final void showReceipt(HashMap<String, String> result) {
        String resultcode = "";
        String message = "";
        resultcode = result.get("transaction_response_code");
        message = result.get("transaction_message");

        if("0".equals(resultcode)) {

            String resultMessage = "";
            Long tip = 0L;

            // A missing or empty tip counts as zero, which selects the plain refund message.
            if (tipAmount != null && !TextUtils.isEmpty(tipAmount)) {
                tip = Long.parseLong(PaymentUtils.toPlainAmount(tipAmount));

            }

            // With a positive tip the message carries both the displayed total and the formatted
            // tip; otherwise only the total.
            if (tip > 0L) {
                // The total is taken from the on-screen text and prefixed with the currency symbol
                // or the currency code plus a space, depending on fgsFlagFour.
                resultMessage = String.format(getResources().getString(R.string.refundtip_successful_message), settings.fgsFlagFour ? PaymentUtils.currencySymbol(settings.currencyCode) + " " + totalText.getText().toString() : settings.currencyCode + " " + totalText.getText().toString() , PaymentUtils.formatAmount(tipAmount, settings.currencyCode));
            } else {
                resultMessage = String.format(getResources().getString(R.string.refund_successful_message), settings.fgsFlagFour ? PaymentUtils.currencySymbol(settings.currencyCode) + " " + totalText.getText().toString() : settings.currencyCode + " " + totalText.getText().toString());

            }

            // Only the second listener is supplied. It sets RESULT_OK with success true and
            // finishes the activity.
            PaymentUtils.showAlertDialogWithCancel(TranxRefundCashCheque.this, getResources().getString(R.string.refund_successful_header), resultMessage, null, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.putExtra("success", true);
                    TranxRefundCashCheque.this.setResult(RESULT_OK, intent);

                    finish();
                }

            }, "", "");
        }else {
            // The header carries the raw response code, and the body appends a request to contact
            // support to the transaction message.
            PaymentUtils.showAlertDialogWithCancel(TranxRefundCashCheque.this,
                    "Error "+resultcode,
                    message + " Please contact support.",
                    null,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same result code as the success dialog, RESULT_OK, but with success
                            // set to false, then the screen closes.
                            Intent intent = new Intent();
                            intent.putExtra("success", false);
                            TranxRefundCashCheque.this.setResult(RESULT_OK, intent);
                            finish();
                        }

                    }, "", "");
        }

    }

    @Override
    public final void showMerchantList(ArrayList<String> merchants) {

    }

    @Override
    public final void showMessage(String msg) {
        // Posts a progress runnable. Repeated calls update the text of the dialog already showing
        // instead of stacking new dialogs.
        handler.post(buildProgressDialog( msg));
    }

    @Override
    public final void showResult(final String header, final String msg) {
        // The alert is shown through the handler created in onCreate.
        handler.post(new Runnable() {
            public void run() {
                PaymentUtils.showAlert(TranxRefundCashCheque.this, header, msg);
            }
        });
    }

    @Override
    public final void showTransaction(HashMap<String, String> fields,
                                      String header) {
    }

    @Override
    public final void showProgress(TransactionInterfaceListener.TRANXPROGRESS progress) {
    }

    @Override
    public final void clear() {
        // Dismissal runs on the UI thread, so this can be called from any thread. It does nothing
        // if no dialog was ever built.
        if (this != null)
            runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            });
    }

    @Override
    public final String getRef1() {
        // Returns the typed text; an empty field gives an empty string.
        return ref1Input.getText().toString();
    }

    @Override
    public final String getRef2() {
        // Same as getRef1, for the second reference input.
        return ref2Input.getText().toString();
    }

    @Override
    public final String getRef3() {
        // Same as getRef1, for the third reference input.
        return ref3Input.getText().toString();
    }

    @Override
    public final String getRef4() {
        // Same as getRef1, for the fourth reference input.
        return ref4Input.getText().toString();
    }

    @Override
    public final History getHistory() {
        // The History read from the Intent in onCreate.
        return this.history;
    }


    @Override
    public final void dismissDialog() {
    }

    @Override
    public final void setLabel(final String label, final String msg) {

        // setLabel and setField both show their pair of strings as a plain alert on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                PaymentUtils.showAlert(TranxRefundCashCheque.this, label, msg);
            }
        });

    }

    @Override
    public final void showDialog(final String title, final String message,
                                 final DialogInterface.OnClickListener PositiveClickListener,
                                 final DialogInterface.OnClickListener NegativeClickListener,
                                 final String tvPositiveBtn,
                                 final String tvNegativeBtn) {
        // Passes the caller's listeners and button texts unchanged to the alert helper, on the UI
        // thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                PaymentUtils.showAlertDialogWithCancel(TranxRefundCashCheque.this, title, message, PositiveClickListener, NegativeClickListener, tvPositiveBtn, tvNegativeBtn);
            }
        });

    }

    @Override
    public void setField(final String name, final String value) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                PaymentUtils.showAlert(TranxRefundCashCheque.this, name, value);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close the screen on the Home/Up button.
        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:

                TranxRefundCashCheque.this.finish();
                return true;

        }

        // Any other menu item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final String getCashAdvanceAmount() {
        // No cash advance on this screen, so the result is always the normalized form of "0".
        return PaymentUtils.normalizeAmount("0");
    }

    @Override
    public final String getStaffPin() {
        // This screen asks for no staff PIN.
        return null;
    }

    @Override
    public final boolean isCashbackEnabled() {
        // Cashback is always off here, matching getCashbackAmount returning null.
        return false;
    }

    /**
     * Battery level updates are ignored, as are showDetails calls below.
     */
    @Override
    public final void setBatteryLevel(int arg0) {

    }

    @Override
    public final void showDetails(LinkedHashMap<String,String> params) {

    }

    @Override
    public final String getMerchantPartnerKey() {
        // No merchant partner key is supplied from this screen.
        return null;
    }

    /**
     * Nothing happens on cancel; resetProgressSteps below is also empty.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void resetProgressSteps() {

    }
}
