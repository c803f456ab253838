/*
 * Drives a numeric keypad screen for entering a cash payment amount plus up to four reference
 * fields, then hands the entry to a tips or cash activity. Each key press changes the amount digit
 * string, and every change is redrawn through updateAmountDisplay using the currency settings in
 * paymentConfig. reloadConfig loads MerchantPreferences, clears the entry and shows or hides each
 * reference section. paymentConfig is assigned only there, so it must run before any key press,
 * focus loss, scan result or continue tap reads it. The continue listener validates the entry and
 * launches the next step with a DialogIntent ordinal as request code, and a(int, int, Intent) maps
 * that code back to reset, reload or fill fields from a scan.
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
import android.view.View.OnClickListener;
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

public final class AmountEntryFragment extends android.support.v4.app.i {

    /**
     * Supplies the currency code, the display flag fgsFlagFour and, per reference field,
     * refNEnable, refNName and refNValue. An enable value of "1" marks a field optional and "2"
     * required, and any other value hides its section.
     */
    MerchantPreferences paymentConfig;

    private Button
            noneButton, oneButton, twoButton, threeButton, fourButton,
            fiveButton, sixButton, sevenButton, eightButton, nineButton,
            doubleZeroButton, zeroButton, continueButton;

    protected ImageButton barcodeButton;
    private TextView totalAmountView, currencyView;
    private LinearLayout backButton;

    private LinearLayout
            ref1Section, ref2Section, ref3Section, ref4Section;
    private TextView ref1LabelView, ref2LabelView, ref3LabelView, ref4LabelView;

    TransactionListenerRegistry host;
    private String action = "", lastKey = "", pendingValue = "";
    /**
     * Upper limit on the number of characters in amount; appendKey compares it with the length the
     * amount would have after the key is added.
     */
    private int maxAmountLength = 12;
    EditText ref1Input, ref2Input, ref3Input, ref4Input;
    private Handler handler;
    /**
     * Digits entered so far, with no separator. The empty string means nothing entered: it is
     * drawn as a formatted zero, and it makes the continue listener show an alert instead of going
     * on.
     */
    String amount = "";


    /**
     * Inflates the keypad layout, binds every view and wires the listeners, then returns the root
     * view. It does not read paymentConfig itself, but the focus listeners it installs do when a
     * reference field loses focus.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.cardview, container, false);

        // Bind views
        continueButton = (Button) view.findViewById(R.id.reader_continue);
        noneButton = (Button) view.findViewById(R.id.reader_none);
        totalAmountView = (TextView) view.findViewById(R.id.total_amount);
        currencyView = (TextView) view.findViewById(R.id.currency);
        barcodeButton = (ImageButton) view.findViewById(R.id.barcode_scan);

        // Bind reference input views
        ref1Input = (EditText) view.findViewById(R.id.ref_1);
        ref2Input = (EditText) view.findViewById(R.id.ref_2);
        ref3Input = (EditText) view.findViewById(R.id.ref_3);
        ref4Input = (EditText) view.findViewById(R.id.ref_4);

        ref1LabelView = (TextView) view.findViewById(R.id.ref1_label);
        ref2LabelView = (TextView) view.findViewById(R.id.ref2_label);
        ref3LabelView = (TextView) view.findViewById(R.id.ref3_label);
        ref4LabelView = (TextView) view.findViewById(R.id.ref4_label);

        ref1Section = (LinearLayout) view.findViewById(R.id.ref1_section);
        ref2Section = (LinearLayout) view.findViewById(R.id.ref2_section);
        ref3Section = (LinearLayout) view.findViewById(R.id.ref3_section);
        ref4Section = (LinearLayout) view.findViewById(R.id.ref4_section);

        // Keypad buttons
        oneButton = (Button) view.findViewById(R.id.btn_one);
        twoButton = (Button) view.findViewById(R.id.btn_two);
        threeButton = (Button) view.findViewById(R.id.btn_three);
        fourButton = (Button) view.findViewById(R.id.btn_four);
        fiveButton = (Button) view.findViewById(R.id.btn_five);
        sixButton = (Button) view.findViewById(R.id.btn_six);
        sevenButton = (Button) view.findViewById(R.id.btn_seven);
        eightButton = (Button) view.findViewById(R.id.btn_eight);
        nineButton = (Button) view.findViewById(R.id.btn_nine);
        doubleZeroButton = (Button) view.findViewById(R.id.btn_doublezero);
        zeroButton = (Button) view.findViewById(R.id.btn_zero);
        backButton = (LinearLayout) view.findViewById(R.id.btn_back);
        // The twelve keypad views share keypadListener, which tells them apart by view id.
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
        backButton.setOnClickListener(keypadListener);

        totalAmountView = (TextView) view.findViewById(R.id.total_amount);

        // Set button text
        continueButton.setText(j().getString(R.string.cash_payment_label));
        continueButton.setVisibility(View.VISIBLE);
        noneButton.setVisibility(View.GONE);

        // Assign listeners
        barcodeButton.setOnClickListener(scanListener);
        // Tapping the amount clears focus from all four reference inputs, which through their
        // focus listeners hides the keyboard and puts the hints back.
        totalAmountView.setOnClickListener(clearFocusListener);

        // On focus the hint is blanked and the soft keyboard shown. On focus loss the hint returns
        // to the optional or required text for enable values 1 or 2, and stays blank for any other
        // value. The next three listeners repeat this for their own field and enable setting.
        ref1Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ref1Input.setHint("");
                    showKeyboard(ref1Input);
                } else {
                    if (paymentConfig.ref1Enable.equals("1"))
                        ref1Input.setHint(j().getString(R.string.optional));
                    else if (paymentConfig.ref1Enable.equals("2"))
                        ref1Input.setHint(j().getString(R.string.required));

                    hideKeyboard(ref1Input);
                }
            }
        });

        ref2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ref2Input.setHint("");
                    showKeyboard(ref2Input);
                } else {
                    if (paymentConfig.ref2Enable.equals("1"))
                        ref2Input.setHint(j().getString(R.string.optional));
                    else if (paymentConfig.ref2Enable.equals("2"))
                        ref2Input.setHint(j().getString(R.string.required));

                    hideKeyboard(ref2Input);
                }
            }
        });

        ref3Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ref3Input.setHint("");
                    showKeyboard(ref3Input);
                } else {
                    if (paymentConfig.ref3Enable.equals("1"))
                        ref3Input.setHint(j().getString(R.string.optional));
                    else if (paymentConfig.ref3Enable.equals("2"))
                        ref3Input.setHint(j().getString(R.string.required));

                    hideKeyboard(ref3Input);
                }
            }
        });

        ref4Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ref4Input.setHint("");
                    showKeyboard(ref4Input);
                } else {
                    if (paymentConfig.ref4Enable.equals("1"))
                        ref4Input.setHint(j().getString(R.string.optional));
                    else if (paymentConfig.ref4Enable.equals("2"))
                        ref4Input.setHint(j().getString(R.string.required));

                    hideKeyboard(ref4Input);
                }
            }
        });

        // The cast requires the object returned by i() to implement TransactionListenerRegistry,
        // or a ClassCastException is thrown here.
        host = (TransactionListenerRegistry) i();
        continueButton.setOnClickListener(continueListener);

        // The handler is made once, on the thread running this method, and then reused. The result
        // handler posts refreshRunnable to it, so it must exist before a result arrives.
        if (handler == null) {
            handler = new Handler();
        }
        action = "pay";

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        // Digit keys get 40sp in landscape and 80sp in any other orientation.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setButtonTextSize(40);
        } else {
            setButtonTextSize(80);
        }
        S.invalidate();
    }

    /**
     * Applies one sp size to the eleven digit keys. The back key is a LinearLayout and keeps its
     * size.
     */
    private void setButtonTextSize(int size) {
        oneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        twoButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        threeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        fourButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        fiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        sixButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        sevenButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        eightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        nineButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        doubleZeroButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        zeroButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * When fgsFlagFour is set and the symbol is not exactly three characters long, the symbol is
     * put in front of the amount and the separate currency view is hidden. In every other case the
     * currency code is shown in its own view. An empty amount is drawn as the formatted "0", so
     * deleting every digit still shows a zero amount.
     */
    private void updateAmountDisplay() {
        String currencySymbol = PaymentUtils.currencySymbol(paymentConfig.currencyCode);

        if (amount.equals("")) {
            if (paymentConfig.fgsFlagFour) {
                if (currencySymbol.length() == 3) {
                    currencyView.setVisibility(View.VISIBLE);
                    currencyView.setText(paymentConfig.currencyCode);
                    totalAmountView.setText(PaymentUtils.formatAmount("0", paymentConfig.currencyCode));
                } else {
                    currencyView.setVisibility(View.GONE);
                    totalAmountView.setText(currencySymbol + " " + PaymentUtils.formatAmount("0", paymentConfig.currencyCode));
                }

            } else {
                currencyView.setVisibility(View.VISIBLE);
                currencyView.setText(paymentConfig.currencyCode);
                totalAmountView.setText(PaymentUtils.formatAmount("0", paymentConfig.currencyCode));
            }
        } else {
            if (paymentConfig.fgsFlagFour && currencySymbol.length() != 3) {
                currencyView.setVisibility(View.GONE);
                totalAmountView.setText(currencySymbol + " " + PaymentUtils.formatAmount(amount, paymentConfig.currencyCode));

            } else {
                currencyView.setVisibility(View.VISIBLE);
                currencyView.setText(paymentConfig.currencyCode);
                totalAmountView.setText(PaymentUtils.formatAmount(amount, paymentConfig.currencyCode));
            }
        }
    }

    /**
     * Runs before entry starts and again through refreshRunnable after a result screen returns OK.
     * It makes the window pan rather than resize when the keyboard opens, loads fresh preferences
     * and clears all entry. It then shows the barcode button only when scanning is available.
     */
    public void reloadConfig() {
        i().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        paymentConfig = new MerchantPreferences(i());
        // resetInput reads paymentConfig.currencyCode, so it has to follow the assignment above.
        resetInput();
        barcodeButton.setVisibility(paymentConfig.isBarcodeAvailable() ? View.VISIBLE : View.GONE);
        paymentConfig = new MerchantPreferences(i());
        // A section is shown only for enable values 1 or 2, and the label takes refName. Inside
        // this branch the enable value is always 1 or 2, so the hint ends as the optional or
        // required text rather than refValue. The other three fields follow the same rule.
        if (paymentConfig.ref1Enable.equals("1") || paymentConfig.ref1Enable.equals("2")) {
            ref1Section.setVisibility(View.VISIBLE);

            ref1LabelView.setText(paymentConfig.ref1Name);
            ref1Input.setHint(paymentConfig.ref1Value);

            if (paymentConfig.ref1Enable.equals("1"))
                ref1Input.setHint(i().getResources().getString(R.string.optional));
            else if (paymentConfig.ref1Enable.equals("2"))
                ref1Input.setHint(i().getResources().getString(R.string.required));
        } else {
            ref1Section.setVisibility(View.GONE);
        }

        if (paymentConfig.ref2Enable.equals("1") || paymentConfig.ref2Enable.equals("2")) {
            ref2Section.setVisibility(View.VISIBLE);

            ref2LabelView.setText(paymentConfig.ref2Name);
            ref2Input.setHint(paymentConfig.ref2Value);

            if (paymentConfig.ref2Enable.equals("1"))
                ref2Input.setHint(i().getResources().getString(R.string.optional));
            else if (paymentConfig.ref2Enable.equals("2"))
                ref2Input.setHint(i().getResources().getString(R.string.required));
        } else {
            ref2Section.setVisibility(View.GONE);
        }

        if (paymentConfig.ref3Enable.equals("1") || paymentConfig.ref3Enable.equals("2")) {
            ref3Section.setVisibility(View.VISIBLE);

            ref3LabelView.setText(paymentConfig.ref3Name);
            ref3Input.setHint(paymentConfig.ref3Value);

            if (paymentConfig.ref3Enable.equals("1"))
                ref3Input.setHint(j().getString(R.string.optional));
            else if (paymentConfig.ref3Enable.equals("2"))
                ref3Input.setHint(j().getString(R.string.required));


        } else {
            ref3Section.setVisibility(View.GONE);
        }

        if (paymentConfig.ref4Enable.equals("1") || paymentConfig.ref4Enable.equals("2")) {
            ref4Section.setVisibility(View.VISIBLE);

            ref4LabelView.setText(paymentConfig.ref4Name);
            ref4Input.setHint(paymentConfig.ref4Value);

            if (paymentConfig.ref4Enable.equals("1"))
                ref4Input.setHint(j().getString(R.string.optional));
            else if (paymentConfig.ref4Enable.equals("2"))
                ref4Input.setHint(j().getString(R.string.required));

        } else {
            ref4Section.setVisibility(View.GONE);
        }
    }

    /**
     * Empties the four reference texts and the keypad strings, then draws a zero amount using the
     * same symbol-or-code rule as updateAmountDisplay. Section visibility is left as it was.
     */
    private void resetInput() {
        ref1Input.setText("");
        ref2Input.setText("");
        ref3Input.setText("");
        ref4Input.setText("");

        amount = "";
        lastKey = "";
        pendingValue = "";

        String currencySymbol = PaymentUtils.currencySymbol(paymentConfig.currencyCode);

        if (paymentConfig.fgsFlagFour && currencySymbol.length() != 3) {
            currencyView.setVisibility(View.GONE);
            totalAmountView.setText(currencySymbol + " " + PaymentUtils.formatAmount("0", paymentConfig.currencyCode));

        } else {
            currencyView.setVisibility(View.VISIBLE);
            currencyView.setText(paymentConfig.currencyCode);
            totalAmountView.setText(PaymentUtils.formatAmount("0", paymentConfig.currencyCode));
        }

    }

    /**
     * Receives the outcome of the screens launched from this class. OK from the tips or cash
     * screen clears the entry, OK from the result screen reloads settings, and OK from the scanner
     * fills in the amount and references.
     */
    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        // Request codes are the ordinals passed with each launch in this class, so
        // values()[requestCode] recovers the constant that started that launch.
        switch (AppConstants.DialogIntent.values()[requestCode]) {
            case none:
                return;
            case tips_dialog_intent:
                if (resultCode == Activity.RESULT_OK) {
                    // An isExceed flag only adds an alert; the entry is still cleared by the case
                    // below.
                    boolean isExceed = data.getBooleanExtra("isExceed", false);
                    if (isExceed)
                        PaymentUtils.showAlert(i(), "", j().getString(R.string.error_amount_exceed));

                }
                // Falls through to reset the input after a successful result
            case cash_dialog_intent:
                if (resultCode == Activity.RESULT_OK) {
                    resetInput();
                }
                break;

            case result_dialog_intent:
                if (resultCode == Activity.RESULT_OK) {
                    // Queues reloadConfig on the handler's thread instead of calling it here.
                    // reloadConfig rereads settings and also clears all input.
                    handler.post(refreshRunnable);
                }
                break;

            case barcode_scanner_dialog_intent:
                if (resultCode == Activity.RESULT_OK) {
                    String scannedValue = data.getStringExtra("scanned_value");
                    // scanned_type falls back to 0 when the extra is absent and is passed with the
                    // text to parseScanData.
                    int scannedType = data.getIntExtra("scanned_type", 0);    // Barcode type

                    // An empty or missing scan text leaves the amount and references unchanged.
                    if (!TextUtils.isEmpty(scannedValue)) {
                        // parseScanData splits the scan into named values. A non-empty
                        // amount_required with no amount counts as an invalid barcode, and nothing
                        // is filled.
                        HashMap<String, String> refMap = PaymentUtils.parseScanData(scannedType, scannedValue);
                        String amount_required = refMap.get("amount_required");
                        String amount = refMap.get("amount");
                        String ref_1 = refMap.get("ref_1");
                        String ref_2 = refMap.get("ref_2");
                        String ref_3 = refMap.get("ref_3");
                        String ref_4 = refMap.get("ref_4");

                        if (!TextUtils.isEmpty(amount_required) && TextUtils.isEmpty(amount)) {
                            PaymentUtils.showInvalidBarcode(i(), scannedValue);
                        } else {
                            // Empty amount field means it's allowed to be leave blank
                            if (!TextUtils.isEmpty(amount)) {
                                // The this. prefix is needed because the local amount shadows the
                                // field.
                                this.amount = amount;
                                // This shows the amount through updateAmountDisplay, so the
                                // currency layout matches keyed entry.
                                updateAmountDisplay();
                            }

                            // References are written only into visible sections, so fields hidden
                            // by their enable setting keep their current text.
                            if (ref1Section.getVisibility() == View.VISIBLE)
                                ref1Input.setText(ref_1);
                            if (ref2Section.getVisibility() == View.VISIBLE)
                                ref2Input.setText(ref_2);
                            if (ref3Section.getVisibility() == View.VISIBLE)
                                ref3Input.setText(ref_3);
                            if (ref4Section.getVisibility() == View.VISIBLE)
                                ref4Input.setText(ref_4);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void g_() {
        super.g_();
    }

    // Helper - Show keyboard
    private void showKeyboard(EditText editView) {
        InputMethodManager mgr = (InputMethodManager) i().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(editView, 0);
    }

    // Helper - Hide keyboard
    private void hideKeyboard(EditText editView) {
        ((InputMethodManager) i().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editView.getWindowToken(), 0);
    }

    /**
     * A 0 or 00 key on an empty amount is dropped, so keyed amounts never start with zero. The
     * length test counts the whole key: with 10 digits entered, 00 is accepted (12 characters).
     * With 11 digits, 0 is accepted (12) but 00 is refused (13) and nothing is appended.
     */
    private void appendKey(String key) {
        if ((key.equals("0") || key.equals("00")) && amount.length() == 0)
            return;

        if (amount.length() + key.length() <= maxAmountLength) {
            amount += key;
            updateAmountDisplay();
        }
    }

    /**
     * Removes the last character, so 1250 becomes 125. Removing the only digit leaves "", which is
     * drawn as zero. On an empty amount nothing happens.
     */
    private void deleteLastKey() {
        if (!TextUtils.isEmpty(amount)) {
            amount = amount.substring(0, amount.length() - 1);
            lastKey = "0";
            updateAmountDisplay();
        }
    }

    /**
     * Sends each digit key's text to appendKey and the back key to deleteLastKey; any other id is
     * ignored.
     */
    private OnClickListener keypadListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_one:
                    appendKey("1");
                    break;
                case R.id.btn_two:
                    appendKey("2");
                    break;
                case R.id.btn_three:
                    appendKey("3");
                    break;
                case R.id.btn_four:
                    appendKey("4");
                    break;
                case R.id.btn_five:
                    appendKey("5");
                    break;
                case R.id.btn_six:
                    appendKey("6");
                    break;
                case R.id.btn_seven:
                    appendKey("7");
                    break;
                case R.id.btn_eight:
                    appendKey("8");
                    break;
                case R.id.btn_nine:
                    appendKey("9");
                    break;
                case R.id.btn_doublezero:
                    appendKey("00");
                    break;
                case R.id.btn_zero:
                    appendKey("0");
                    break;
                case R.id.btn_back:
                    deleteLastKey();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Passes the scan intent to a(...) with the barcode_scanner_dialog_intent ordinal. a(int, int,
     * Intent) uses that ordinal to route the scan result into the amount and reference fields.
     */
    private OnClickListener scanListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = PaymentUtils.buildBarcodeScanIntent(i());
            a(intent, AppConstants.DialogIntent.barcode_scanner_dialog_intent.ordinal());
        }
    };

    private OnClickListener clearFocusListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ref1Input.clearFocus();
            ref2Input.clearFocus();
            ref3Input.clearFocus();
            ref4Input.clearFocus();
        }
    };

    /**
     * Does nothing when the SDK activation check fails. Otherwise an empty amount shows the
     * enter-amount alert, then a missing required reference shows an error. Only when both checks
     * pass is the next screen launched.
     */
    private OnClickListener continueListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;

            // Check activation
            boolean isActivated = VelsafenInterface.getInstance().isActivated(i());
            if (!isActivated)
                return;

            if (amount.equals(""))
                PaymentUtils.showAlert(i(), i().getResources().getString(R.string.header_enter_amount), i().getResources().getString(R.string.alert_amount_msg));
            else if (!checkRequiredFields())
                PaymentUtils.showAlert(i(), i().getResources().getString(R.string.error), i().getResources().getString(R.string.error_ref_required_field));
            else {
                // With tips supported, the raw digit string goes out as amount_in_cent, amount and
                // total_amount, with card_type cash and the reference texts. The result comes back
                // under tips_dialog_intent.
                if (MerchantPreferences.isTipsSupported()) {
                    intent = new Intent(i(), TranxTipsA.class);
                    intent.putExtra("amount_in_cent", amount);
                    intent.putExtra("header_text", j().getString(R.string.cash_menu));
                    intent.putExtra("currency", paymentConfig.currencyCode);

                    intent.putExtra("amount", amount);
                    intent.putExtra("total_amount", amount);
                    intent.putExtra("ref1", ref1Input.getText().toString());
                    intent.putExtra("ref2", ref2Input.getText().toString());
                    intent.putExtra("ref3", ref3Input.getText().toString());
                    intent.putExtra("ref4", ref4Input.getText().toString());

                    intent.putExtra("card_type", "cash");

                    a(intent, AppConstants.DialogIntent.tips_dialog_intent.ordinal());
                } else {
                    intent = new Intent(i(), TranxCashA.class);
                    intent.putExtra("amount", amount);
                    // Here total_amount is the digit string passed through formatAmount and then
                    // formatAmountWithPattern with the currency code, while the tips path sends
                    // the raw digits. The result comes back under cash_dialog_intent.
                    intent.putExtra("total_amount", PaymentUtils.formatAmountWithPattern(PaymentUtils.formatAmount(amount), paymentConfig.currencyCode, true));
                    intent.putExtra("ref1", ref1Input.getText().toString());
                    intent.putExtra("ref2", ref2Input.getText().toString());
                    intent.putExtra("ref3", ref3Input.getText().toString());
                    intent.putExtra("ref4", ref4Input.getText().toString());

                    a(intent, AppConstants.DialogIntent.cash_dialog_intent.ordinal());
                }
            }
        }
    };

    /**
     * Checks fields 1 to 4 in order and stops at the first visible section whose enable value is 2
     * and whose text is empty. It moves focus there, so that field's listener blanks the hint and
     * opens the keyboard. Hidden and optional fields never block, and with nothing missing it
     * returns true.
     */
    private boolean checkRequiredFields() {
        if (ref1Section.getVisibility() == View.VISIBLE) {
            if (paymentConfig.ref1Enable.equals("2")) {
                if (ref1Input.getText().toString().equals("") || ref1Input.getText().toString() == null) {
                    ref1Input.requestFocus();
                    return false;
                }
            }
        }

        if (ref2Section.getVisibility() == View.VISIBLE) {
            if (paymentConfig.ref2Enable.equals("2")) {
                if (ref2Input.getText().toString().equals("") || ref2Input.getText().toString() == null) {
                    ref2Input.requestFocus();
                    return false;
                }
            }
        }

        if (ref3Section.getVisibility() == View.VISIBLE) {
            if (paymentConfig.ref3Enable.equals("2")) {
                if (ref3Input.getText().toString().equals("") || ref3Input.getText().toString() == null) {
                    ref3Input.requestFocus();
                    return false;
                }
            }
        }
        if (ref4Section.getVisibility() == View.VISIBLE) {
            if (paymentConfig.ref4Enable.equals("2")) {
                if (ref4Input.getText().toString().equals("") || ref4Input.getText().toString() == null) {
                    ref4Input.requestFocus();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Wraps reloadConfig so the result handler can queue it on handler rather than run it inside
     * the result callback.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            reloadConfig();
        }

    };
}
