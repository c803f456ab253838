/*
 * Drives a cheque payment entry screen. Keypad taps build a digit string in amount, which
 * updateAmountDisplay shows with the merchant's currency, and up to four reference fields are
 * shown, hinted and checked according to MerchantPreferences. The view-building method binds
 * widgets and listeners, and refreshView must then load settings, because display and validation
 * code read it. A barcode scan can fill the amount and the visible references. Continue checks
 * activation, amount and required references, then passes an intent to TranxTipsA or TranxCashA
 * with a DialogIntent ordinal as request code; the result method maps that code back to clear the
 * form or post a refresh.
 */
package com.lanmenex.swiffpay.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.activity.TranxCashA;
import com.lanmenex.swiffpay.activity.TranxTipsA;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.contract.TransactionListenerRegistry;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.VelsafenInterface;

import java.util.HashMap;

public final class ChequeFragment extends android.support.v4.app.i {

    EditText ref1Input;
    EditText ref2Input;
    EditText ref3Input;
    EditText ref4Input;
    protected ImageButton barcodeButton;

    MerchantPreferences settings;
    /**
     * Digits typed so far, with no separator. The empty string means nothing was entered and is
     * displayed as a formatted "0". Keypad input, backspace and a scanned amount all write it, and
     * the tips path of continue sends it on as it stands.
     */
    String amount = "";
    TransactionListenerRegistry callback;

    private LinearLayout ref1Section;
    private LinearLayout ref2Section;
    private LinearLayout ref3Section;
    private LinearLayout ref4Section;

    private TextView ref1Label;
    private TextView ref2Label;
    private TextView ref3Label;
    private TextView ref4Label;

    private Button continueButton;

    private Button oneButton;
    private Button twoButton;
    private Button threeButton;
    private Button fourButton;
    private Button fiveButton;
    private Button sixButton;
    private Button sevenButton;
    private Button eightButton;
    private Button nineButton;
    private Button doubleZeroButton;

    private Button zeroButton;
    private LinearLayout backLayout;

    private TextView totalAmountView;
    private TextView currencyLabel;

    private Button readerNoneButton;
    /**
     * Created in the view-building method only while still null, so a rebuilt view reuses it. The
     * result handler posts refreshTask to it instead of refreshing inline.
     */
    private Handler handler;

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;

        // Landscape gets 40sp keypad text, and every other orientation value, portrait or
        // undefined, gets 80sp. The keypad buttons must already be bound by the view-building
        // method, because setButtonTextSize dereferences each of them.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setButtonTextSize(40);
        } else {
            setButtonTextSize(80);
        }
        S.invalidate();
    }

    /**
     * Applies the same scaled-pixel size to the eleven digit buttons. The back control is a
     * LinearLayout and keeps its size.
     */
    private void setButtonTextSize(int i) {
        oneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
        twoButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
        threeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
        fourButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
        fiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
        sixButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
        sevenButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
        eightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
        nineButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
        doubleZeroButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
        zeroButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
    }

    /**
     * Chooses between two layouts. When fgsFlagFour is set and PaymentUtils.currencySymbol returns
     * something other than three characters, that symbol plus a space prefixes the amount and the
     * currency label is hidden. Otherwise the label shows currencyCode and the amount stands
     * alone. For example, with a symbol "$" and fgsFlagFour set, an empty amount shows "$ "
     * followed by formatAmount("0", code). settings must be loaded before any call.
     */
    private void updateAmountDisplay() {
        String currencySymbol = PaymentUtils.currencySymbol(settings.currencyCode);
        // This empty-amount branch reaches the same two outcomes as the branch below, only with
        // "0" substituted for amount.
        if (amount.equals("")) {
            if (settings.fgsFlagFour) {
                if (currencySymbol.length() == 3) {
                    currencyLabel.setVisibility(View.VISIBLE);
                    currencyLabel.setText(settings.currencyCode);
                    totalAmountView.setText(
                            PaymentUtils.formatAmount("0", settings.currencyCode));
                    return;
                }
                currencyLabel.setVisibility(View.GONE);
                totalAmountView.setText(currencySymbol + " "
                        + PaymentUtils.formatAmount("0", settings.currencyCode));
                return;
            }

            currencyLabel.setVisibility(View.VISIBLE);
            currencyLabel.setText(settings.currencyCode);
            totalAmountView.setText(
                    PaymentUtils.formatAmount("0", settings.currencyCode));
            return;
        }

        if (settings.fgsFlagFour && currencySymbol.length() != 3) {
            currencyLabel.setVisibility(View.GONE);
            totalAmountView.setText(currencySymbol + " "
                    + PaymentUtils.formatAmount(amount, settings.currencyCode));
        } else {
            currencyLabel.setVisibility(View.VISIBLE);
            currencyLabel.setText(settings.currencyCode);
            totalAmountView.setText(
                    PaymentUtils.formatAmount(amount, settings.currencyCode));
        }
    }

    /**
     * Resets the four reference fields, the typed amount and the lastKey and lastRef markers, then
     * redraws a zero total using the same symbol-versus-label rule as updateAmountDisplay. It
     * reads settings.currencyCode, so settings must be assigned before any call.
     */
    private void clearInputs() {
        ref1Input.setText("");
        ref2Input.setText("");
        ref3Input.setText("");
        ref4Input.setText("");

        amount = "";
        lastKey = "";
        lastRef = "";

        String currencySymbol = PaymentUtils.currencySymbol(settings.currencyCode);
        if (settings.fgsFlagFour && currencySymbol.length() != 3) {
            currencyLabel.setVisibility(View.GONE);
            totalAmountView.setText(currencySymbol + " "
                    + PaymentUtils.formatAmount("0", settings.currencyCode));
        } else {
            currencyLabel.setVisibility(View.VISIBLE);
            currencyLabel.setText(settings.currencyCode);
            totalAmountView.setText(PaymentUtils.formatAmount("0", settings.currencyCode));
        }
    }

    @Override
    public final void a(int requestCode, int i, Intent data) {
        // The request code is used as an index into DialogIntent.values(), matching the ordinal()
        // values that the continue and scan listeners pass along with their intents.
        switch (AppConstants.DialogIntent.values()[requestCode]) {
            default:
                return;
            case none:
                return;
            case barcode_scanner_dialog_intent: {
                // Only a RESULT_OK reply carrying a non-empty scanned_value is used. scanned_type
                // defaults to 0 when that extra is absent.
                if (i == Activity.RESULT_OK) {
                    String scannedValue = data.getStringExtra("scanned_value");
                    int scannedType = data.getIntExtra("scanned_type", 0);
                    if (!TextUtils.isEmpty(scannedValue)) {
                        HashMap<String, String> scannedData =
                                PaymentUtils.parseScanData(scannedType, scannedValue);
                        // parseScanData returns named fields, and HashMap.get yields null for any
                        // key the parser did not fill.
                        String amountRequired = scannedData.get("amount_required");
                        String newAmount = scannedData.get("amount");
                        String ref_1 = scannedData.get("ref_1");
                        String ref_2 = scannedData.get("ref_2");
                        String ref_3 = scannedData.get("ref_3");
                        String ref_4 = scannedData.get("ref_4");
                        // A barcode that declares an amount is required but supplies none is
                        // rejected with an alert. Neither the amount nor any reference field is
                        // changed.
                        if (!TextUtils.isEmpty(amountRequired) && TextUtils.isEmpty(newAmount)) {
                            PaymentUtils.showInvalidBarcode(i(), scannedValue);
                            return;
                        }

                        // A scanned amount replaces the typed digits outright instead of appending
                        // to them, and the total is then redrawn.
                        if (!TextUtils.isEmpty(newAmount)) {
                            amount = newAmount;
                            updateAmountDisplay();
                        }

                        // Scanned references go only into visible sections, so a field hidden by
                        // its enable setting keeps its text. A visible field is overwritten even
                        // when the scan carried no value for it.
                        if (ref1Section.getVisibility() == View.VISIBLE) {
                            ref1Input.setText(ref_1);
                        }

                        if (ref2Section.getVisibility() == View.VISIBLE) {
                            ref2Input.setText(ref_2);
                        }

                        if (ref3Section.getVisibility() == View.VISIBLE) {
                            ref3Input.setText(ref_3);
                        }

                        if (ref4Section.getVisibility() == View.VISIBLE) {
                            ref4Input.setText(ref_4);
                        }
                    }
                }
                return;
            }
            case tips_dialog_intent: {
                if (i == Activity.RESULT_OK) {
                    // The isExceed flag only raises an alert here. Control then drops into the
                    // cash case, whose own RESULT_OK check decides whether the form is cleared, so
                    // a tips screen that ends without RESULT_OK leaves the entry intact.
                    if (data.getBooleanExtra("isExceed", false)) {
                        PaymentUtils.showAlert(i(), "",
                                j().getString(R.string.error_amount_exceed));
                    }
                }
            }
            // falls through: a finished tips dialog also resets the form
            case cash_dialog_intent: {
                // After a RESULT_OK from the cash or tips screen, the amount and references are
                // wiped. The next continue then starts from an empty entry and is refused until
                // digits are typed.
                if (i == Activity.RESULT_OK) {
                    clearInputs();
                }
                return;
            }
            case result_dialog_intent: {
                if (i == Activity.RESULT_OK) {
                    // refreshView is posted to handler, so it runs on a later pass of that
                    // handler's looper, not inside this callback. It reloads settings and also
                    // clears the inputs.
                    handler.post(refreshTask);
                }
                return;
            }
        }
    }

    private String lastKey = "";
    private String lastRef = "";
    /**
     * Upper bound on the number of characters in amount; appendDigit counts a "00" key as two.
     */
    private int maxAmountLength = 12;

    // Leading zeros are ignored and the amount is capped at maxAmountLength digits.
    private void appendDigit(String key) {
        // The first clause rejects a zero key only while amount is empty, and the second keeps the
        // result at most maxAmountLength long. Traces: "" with "00" is refused, "5" with "00"
        // becomes "500", and an 11-digit amount accepts "0" (length 12) but refuses "00" (length
        // 13).
        if ((!key.equals("0") && !key.equals("00") || amount.length() != 0)
                && amount.length() + key.length() <= maxAmountLength) {
            amount = amount + key;
            updateAmountDisplay();
        }
    }

    private void backspace() {
        // An empty amount is left as it is. Removing the last remaining digit makes amount empty
        // again, which updateAmountDisplay shows as zero.
        if (!TextUtils.isEmpty(amount)) {
            amount = amount.substring(0, amount.length() - 1);
            lastKey = "0";
            updateAmountDisplay();
        }
    }

    private View.OnClickListener keypadListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Keys are recognised by view id. R.id.btn_back belongs to the backLayout
            // LinearLayout, which is registered with this same listener, and any other id is
            // ignored.
            switch (v.getId()) {
                case R.id.btn_one:
                    appendDigit("1");
                    break;
                case R.id.btn_two:
                    appendDigit("2");
                    break;
                case R.id.btn_three:
                    appendDigit("3");
                    break;
                case R.id.btn_four:
                    appendDigit("4");
                    break;
                case R.id.btn_five:
                    appendDigit("5");
                    break;
                case R.id.btn_six:
                    appendDigit("6");
                    break;
                case R.id.btn_seven:
                    appendDigit("7");
                    break;
                case R.id.btn_eight:
                    appendDigit("8");
                    break;
                case R.id.btn_nine:
                    appendDigit("9");
                    break;
                case R.id.btn_zero:
                    appendDigit("0");
                    break;
                case R.id.btn_doublezero:
                    appendDigit("00");
                    break;
                case R.id.btn_back:
                    backspace();
                    break;
            }
        }
    };

    // A reference field set to "2" is required and must not be left empty.
    private boolean validateRefs() {
        // Sections are checked from 1 to 4, and the first visible required field whose text equals
        // "" gets focus, so the user lands on the lowest-numbered gap. Hidden sections pass
        // whatever their setting, and text made only of spaces counts as filled.
        if (ref1Section.getVisibility() == View.VISIBLE
                && settings.ref1Enable.equals("2")
                && (ref1Input.getText().toString().equals("")
                || ref1Input.getText().toString() == null)) {
            ref1Input.requestFocus();
            return false;
        }

        if (ref2Section.getVisibility() == View.VISIBLE
                && settings.ref2Enable.equals("2")
                && (ref2Input.getText().toString().equals("")
                || ref2Input.getText().toString() == null)) {
            ref2Input.requestFocus();
            return false;
        }

        if (ref3Section.getVisibility() == View.VISIBLE
                && settings.ref3Enable.equals("2")
                && (ref3Input.getText().toString().equals("")
                || ref3Input.getText().toString() == null)) {
            ref3Input.requestFocus();
            return false;
        }

        if (ref4Section.getVisibility() == View.VISIBLE
                && settings.ref4Enable.equals("2")
                && (ref4Input.getText().toString().equals("")
                || ref4Input.getText().toString() == null)) {
            ref4Input.requestFocus();
            return false;
        }
        return true;
    }

    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // When VelsafenInterface reports the terminal as not activated, the tap does nothing,
            // with no alert and before any other check.
            if (!VelsafenInterface.getInstance().isActivated(i())) {
                return;
            }

            // The amount check runs before the reference check, so when both are missing only the
            // amount alert appears.
            if (amount.equals("")) {
                PaymentUtils.showAlert(i(),
                        i().getResources().getString(R.string.header_enter_amount),
                        i().getResources().getString(R.string.alert_amount_msg));
                return;
            }

            Intent intent;

            if (!validateRefs()) {
                PaymentUtils.showAlert(i(),
                        i().getResources().getString(R.string.error),
                        i().getResources().getString(R.string.error_ref_required_field));
                return;
            }

            // With tips supported, the raw digit string goes out under amount_in_cent, amount and
            // total_amount, together with card_type "cheque". The tips_dialog_intent ordinal
            // routes the reply to the tips case of the result handler.
            if (MerchantPreferences.isTipsSupported()) {
                intent = new Intent(i(), TranxTipsA.class);
                intent.putExtra("amount_in_cent", amount);
                intent.putExtra("header_text",
                        j().getString(R.string.cheque_menu));
                intent.putExtra("currency", settings.currencyCode);
                intent.putExtra("amount", amount);
                intent.putExtra("total_amount", amount);
                intent.putExtra("ref1", ref1Input.getText().toString());
                intent.putExtra("ref2", ref2Input.getText().toString());
                intent.putExtra("ref3", ref3Input.getText().toString());
                intent.putExtra("ref4", ref4Input.getText().toString());
                intent.putExtra("card_type", "cheque");
                a(intent, AppConstants.DialogIntent.tips_dialog_intent.ordinal());
                return;
            }

            // Without tips, the cash screen receives isCheque set to true, the raw amount, and a
            // total_amount already converted by normalizeAmount and formatted by
            // formatAmountWithPattern for currencyCode. The cash_dialog_intent ordinal makes a
            // RESULT_OK reply clear the form.
            intent = new Intent(i(), TranxCashA.class);
            intent.putExtra("isCheque", true);
            intent.putExtra("amount", amount);
            intent.putExtra("total_amount", PaymentUtils
                    .formatAmountWithPattern(PaymentUtils.normalizeAmount(amount),
                            settings.currencyCode, true));

            intent.putExtra("ref1", ref1Input.getText().toString());
            intent.putExtra("ref2", ref2Input.getText().toString());
            intent.putExtra("ref3", ref3Input.getText().toString());
            intent.putExtra("ref4", ref4Input.getText().toString());
            a(intent, AppConstants.DialogIntent.cash_dialog_intent.ordinal());
        }
    };

    private View.OnClickListener clearFocusListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Tapping the total clears focus from all four reference fields. The field that held
            // focus then runs its lost-focus branch, which restores its hint and hides the
            // keyboard.
            ref1Input.clearFocus();
            ref2Input.clearFocus();
            ref3Input.clearFocus();
            ref4Input.clearFocus();
        }
    };

    /**
     * Looks up the input method service by its "input_method" name from the object returned by
     * i(), and asks it to show the soft keyboard for the given field with no flags.
     */
    private void showInput(EditText input) {
        ((InputMethodManager) i().getSystemService("input_method"))
                .showSoftInput(input, 0);
    }

    /**
     * Hides the soft keyboard using the token of the window the field is attached to.
     */
    private void hideInput(EditText input) {
        ((InputMethodManager) i().getSystemService("input_method"))
                .hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    private View.OnClickListener scanListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // The scanner intent carries the barcode_scanner_dialog_intent ordinal, so its reply
            // is parsed by the barcode case of the result handler.
            Intent intent = PaymentUtils.buildBarcodeScanIntent(i());
            a(intent, AppConstants.DialogIntent.barcode_scanner_dialog_intent.ordinal());
        }
    };

    private View.OnFocusChangeListener ref1Focus = new View.OnFocusChangeListener() {
        @Override
        public final void onFocusChange(View v, boolean hasFocus) {
            // On gaining focus the hint is cleared and the keyboard shown. On losing focus the
            // hint becomes the optional text for enable "1" or the required text for "2" and stays
            // empty for any other value; the keyboard is then hidden.
            if (hasFocus) {
                ref1Input.setHint("");
                showInput(ref1Input);
            } else {
                if (settings.ref1Enable.equals("1")) {
                    ref1Input.setHint(j().getString(R.string.optional));
                } else if (settings.ref1Enable.equals("2")) {
                    ref1Input.setHint(j().getString(R.string.required));
                }
                hideInput(ref1Input);
            }
        }
    };

    private View.OnFocusChangeListener ref2Focus = new View.OnFocusChangeListener() {
        @Override
        public final void onFocusChange(View v, boolean hasFocus) {
            // Same focus handling as ref1Focus, driven by ref2Enable for the second field.
            if (hasFocus) {
                ref2Input.setHint("");
                showInput(ref2Input);
            } else {
                if (settings.ref2Enable.equals("1")) {
                    ref2Input.setHint(j().getString(R.string.optional));
                } else if (settings.ref2Enable.equals("2")) {
                    ref2Input.setHint(j().getString(R.string.required));
                }
                hideInput(ref2Input);
            }
        }
    };

    private View.OnFocusChangeListener ref3Focus = new View.OnFocusChangeListener() {
        @Override
        public final void onFocusChange(View v, boolean hasFocus) {
            // Same focus handling as ref1Focus, driven by ref3Enable for the third field.
            if (hasFocus) {
                ref3Input.setHint("");
                showInput(ref3Input);
            } else {
                if (settings.ref3Enable.equals("1")) {
                    ref3Input.setHint(j().getString(R.string.optional));
                } else if (settings.ref3Enable.equals("2")) {
                    ref3Input.setHint(j().getString(R.string.required));
                }
                hideInput(ref3Input);
            }
        }
    };

    private View.OnFocusChangeListener ref4Focus = new View.OnFocusChangeListener() {
        @Override
        public final void onFocusChange(View v, boolean hasFocus) {
            // Same focus handling as ref1Focus, driven by ref4Enable for the fourth field.
            if (hasFocus) {
                ref4Input.setHint("");
                showInput(ref4Input);
            } else {
                if (settings.ref4Enable.equals("1")) {
                    ref4Input.setHint(j().getString(R.string.optional));
                } else if (settings.ref4Enable.equals("2")) {
                    ref4Input.setHint(j().getString(R.string.required));
                }
                hideInput(ref4Input);
            }
        }
    };

    @Override
    public final View a(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // Passing false for attachToRoot leaves viewGroup unchanged; it only supplies layout
        // parameters, and the inflated view is returned.
        View inflate = layoutInflater.inflate(R.layout.cardview, viewGroup, false);

        continueButton = (Button) inflate.findViewById(R.id.reader_continue);
        readerNoneButton = (Button) inflate.findViewById(R.id.reader_none);

        totalAmountView = (TextView) inflate.findViewById(R.id.total_amount);
        currencyLabel = (TextView) inflate.findViewById(R.id.currency);

        barcodeButton = (ImageButton) inflate.findViewById(R.id.barcode_scan);
        ref1Input = (EditText) inflate.findViewById(R.id.ref_1);
        ref2Input = (EditText) inflate.findViewById(R.id.ref_2);
        ref3Input = (EditText) inflate.findViewById(R.id.ref_3);
        ref4Input = (EditText) inflate.findViewById(R.id.ref_4);

        ref1Label = (TextView) inflate.findViewById(R.id.ref1_label);
        ref2Label = (TextView) inflate.findViewById(R.id.ref2_label);
        ref3Label = (TextView) inflate.findViewById(R.id.ref3_label);
        ref4Label = (TextView) inflate.findViewById(R.id.ref4_label);

        ref1Section = (LinearLayout) inflate.findViewById(R.id.ref1_section);
        ref2Section = (LinearLayout) inflate.findViewById(R.id.ref2_section);
        ref3Section = (LinearLayout) inflate.findViewById(R.id.ref3_section);
        ref4Section = (LinearLayout) inflate.findViewById(R.id.ref4_section);

        oneButton = (Button) inflate.findViewById(R.id.btn_one);
        twoButton = (Button) inflate.findViewById(R.id.btn_two);
        threeButton = (Button) inflate.findViewById(R.id.btn_three);
        fourButton = (Button) inflate.findViewById(R.id.btn_four);
        fiveButton = (Button) inflate.findViewById(R.id.btn_five);
        sixButton = (Button) inflate.findViewById(R.id.btn_six);
        sevenButton = (Button) inflate.findViewById(R.id.btn_seven);
        eightButton = (Button) inflate.findViewById(R.id.btn_eight);
        nineButton = (Button) inflate.findViewById(R.id.btn_nine);
        doubleZeroButton = (Button) inflate.findViewById(R.id.btn_doublezero);
        zeroButton = (Button) inflate.findViewById(R.id.btn_zero);
        // The back key is bound as a LinearLayout, not a Button, but it shares keypadListener with
        // the digit keys.
        backLayout = (LinearLayout) inflate.findViewById(R.id.btn_back);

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

        totalAmountView = (TextView) inflate.findViewById(R.id.total_amount);

        // The continue button is relabelled with the cheque payment string and shown, and the
        // reader_none button is hidden.
        continueButton.setText(j().getString(R.string.cheque_payment_label));
        continueButton.setVisibility(View.VISIBLE);
        readerNoneButton.setVisibility(View.GONE);

        totalAmountView.setOnClickListener(clearFocusListener);
        barcodeButton.setOnClickListener(scanListener);

        ref1Input.setOnFocusChangeListener(ref1Focus);
        ref2Input.setOnFocusChangeListener(ref2Focus);
        ref3Input.setOnFocusChangeListener(ref3Focus);
        ref4Input.setOnFocusChangeListener(ref4Focus);

        // The result of i() is cast to TransactionListenerRegistry, so it must implement that
        // interface or the cast throws ClassCastException.
        callback = (TransactionListenerRegistry) i();
        continueButton.setOnClickListener(continueListener);
        // new Handler() binds to the looper of the thread running this method. No settings are
        // loaded here, so refreshView must run before keypad or continue taps, because both read
        // settings.
        if (handler == null) handler = new Handler();
        return inflate;
    }

    /**
     * Adds no behaviour beyond the superclass call.
     */
    @Override
    public final void g_() {
        super.g_();
    }

    /**
     * Wraps refreshView so that the result handler can post it to handler.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public final void run() {
            refreshView();
        }
    };

    public final void refreshView() {
        // Pan mode makes the window shift to keep the focused reference field visible above the
        // soft keyboard instead of resizing the layout.
        i().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Preferences are loaded before clearInputs because clearInputs reads
        // settings.currencyCode.
        settings = new MerchantPreferences(i());
        clearInputs();
        settings = new MerchantPreferences(i());

        // Enable values "1" and "2" show the section with its label and an optional or required
        // hint. Any other value hides the section, which also exempts it from validateRefs and
        // from scan filling.
        if (settings.ref1Enable.equals("1") || settings.ref1Enable.equals("2")) {
            ref1Section.setVisibility(View.VISIBLE);
            ref1Label.setText(settings.ref1Name);
            ref1Input.setHint(settings.ref1Value);

            if (settings.ref1Enable.equals("1")) {
                ref1Input.setHint(i().getResources().getString(R.string.optional));
            } else if (settings.ref1Enable.equals("2")) {
                ref1Input.setHint(i().getResources().getString(R.string.required));
            }

        } else {
            ref1Section.setVisibility(View.GONE);
        }

        // The second section follows the same enable rules, read from ref2Enable, ref2Name and
        // ref2Value.
        if (settings.ref2Enable.equals("1") || settings.ref2Enable.equals("2")) {
            ref2Section.setVisibility(View.VISIBLE);
            ref2Label.setText(settings.ref2Name);
            ref2Input.setHint(settings.ref2Value);

            if (settings.ref2Enable.equals("1")) {
                ref2Input.setHint(i().getResources().getString(R.string.optional));
            } else if (settings.ref2Enable.equals("2")) {
                ref2Input.setHint(i().getResources().getString(R.string.required));
            }
        } else {
            ref2Section.setVisibility(View.GONE);
        }

        // The third section follows the same enable rules, read from ref3Enable, ref3Name and
        // ref3Value.
        if (settings.ref3Enable.equals("1") || settings.ref3Enable.equals("2")) {
            ref3Section.setVisibility(View.VISIBLE);
            ref3Label.setText(settings.ref3Name);
            ref3Input.setHint(settings.ref3Value);

            if (settings.ref3Enable.equals("1")) {
                ref3Input.setHint(j().getString(R.string.optional));
            } else if (settings.ref3Enable.equals("2")) {
                ref3Input.setHint(j().getString(R.string.required));
            }
        } else {
            ref3Section.setVisibility(View.GONE);
        }

        // The fourth section follows the same enable rules, read from ref4Enable, ref4Name and
        // ref4Value.
        if (settings.ref4Enable.equals("1") || settings.ref4Enable.equals("2")) {
            ref4Section.setVisibility(View.VISIBLE);
            ref4Label.setText(settings.ref4Name);
            ref4Input.setHint(settings.ref4Value);

            if (settings.ref4Enable.equals("1")) {
                ref4Input.setHint(j().getString(R.string.optional));
            } else if (settings.ref4Enable.equals("2")) {
                ref4Input.setHint(j().getString(R.string.required));
            }
        } else {
            ref4Section.setVisibility(View.GONE);
        }

        // The scan button is shown only when isBarcodeAvailable reports true; otherwise it is
        // removed from the layout.
        barcodeButton.setVisibility(settings.isBarcodeAvailable() ? View.VISIBLE : View.GONE);
    }
}
