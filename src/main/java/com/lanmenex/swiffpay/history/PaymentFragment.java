/*
 * Drives a payment-entry screen: a keypad builds a raw amount string, merchant settings show up to
 * four reference fields, and the continue button checks both before a PIN prompt, a tips screen or
 * startTransaction. a(int, int, Intent) switches on each request code's DialogIntent ordinal to
 * take the next step after those screens. As the controller's view, its callbacks post UI work to
 * uiHandler or runOnUiThread to drive a progress dialog, a battery bar and account or merchant
 * pickers. View creation, setTransactionController and setupReferenceFields must run first, since
 * uiHandler, controller, settings and maxAmountLength are unset until then.
 */
package com.lanmenex.swiffpay.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.activity.PaymentReceiptA;
import com.lanmenex.swiffpay.activity.RTUActivity;
import com.lanmenex.swiffpay.activity.Redeem;
import com.lanmenex.swiffpay.activity.SignatureBeforeReceipt;
import com.lanmenex.swiffpay.activity.Staffpinform;
import com.lanmenex.swiffpay.activity.TranxTipsA;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.contract.PaymentView;
import com.lanmenex.swiffpay.contract.ProgressView;
import com.lanmenex.swiffpay.contract.TransactionListenerRegistry;
import com.lanmenex.swiffpay.reader.TransactionController;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.History;
import com.velsafen.sdk.ReaderMiura;
import com.velsafen.sdk.RemoteTCListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.TransactionInterfaceListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PaymentView and ProgressView for the controller and RemoteTCListener for the SDK's
 * version check, so one object receives both kinds of callback; the rtu_dialog_intent result case
 * sets controller.uiCallback back to this instance.
 */
public class PaymentFragment extends android.support.v4.app.i implements PaymentView, ProgressView, RemoteTCListener {
    protected Button continueButton;
    protected Button readerNoneButton;
    protected Button cancelButton;
    protected Button contactlessButton;
    protected Button buttonOne;
    protected Button buttonTwo;
    protected Button buttonThree;
    protected Button buttonFour;
    protected Button buttonFive;
    protected Button buttonSix;
    protected Button buttonSeven;
    protected Button buttonEight;
    protected Button buttonNine;
    protected Button buttonDoubleZero;
    protected Button buttonZero;
    protected LinearLayout backButton;
    /**
     * Passed unchanged to startTransaction, every Staffpinform launcher and buildReceiptIntent,
     * and the PIN result offers tips only when it equals "pay". No method in this class assigns
     * it, so it stays "" unless set from outside.
     */
    protected String command = "";
    /**
     * Raw keyed digits with no separator, for example "1250" after pressing 1, 2, 5 and 0;
     * PaymentUtils.formatAmount turns it into display text. "" means nothing entered and makes
     * validateAndPay show the enter-amount alert. A scanned amount replaces it whole.
     */
    protected String amount = "";
    /**
     * Set from the tips screen result. It feeds calculateTotal and getTipAmount.
     */
    protected String tip = "";
    /**
     * Reset to false at the start of every validateAndPay. getCashbackAmount and isCashbackEnabled read it.
     */
    protected boolean cashbackEnabled;
    protected String staffPin;
    /**
     * Set to true by a successful activation result. Only the zero-amount displays pass it to
     * formatAmount, and resetInputs clears it after drawing its own zero display with it.
     */
    protected boolean feeApplied = false;
    /**
     * Included in getTotalAmount whether or not cashbackEnabled is set, but getCashbackAmount
     * reports it only when cashbackEnabled is true. resetInputs sets it back to "".
     */
    protected String cashbackAmount = "";
    /**
     * Longest amount string the keypad accepts, counted in characters. It stays 0 until
     * setupReferenceFields loads it, and with 0 appendDigit rejects every key, because any digit
     * makes the length at least 1.
     */
    protected int maxAmountLength = 0;
    /**
     * Map from the most recent showTransaction or showSummary call. The redeem, pay-full and
     * cancel dialog listeners read it when tapped, so each of those methods stores it before its
     * dialog is shown.
     */
    private HashMap<String, String> redeemData;
    protected ImageButton barcodeScanButton;
    /**
     * Created by ensureHandler during view creation and bound to the looper of that thread. Every
     * post in this class goes through it, so a callback that arrives before the view is built
     * would fail on null.
     */
    protected Handler uiHandler;
    protected AlertDialog accountDialog;
    protected AlertDialog pendingDialog;
    /**
     * Built by createMessageDialogRunnable and kept after clear dismisses it. The progress and
     * reset runnables look up its step rows and body text, and h_ dismisses it when it is showing.
     */
    protected Dialog progressDialog;
    protected MerchantPreferences settings;
    protected TransactionController controller;
    protected TextView merchantNameView;
    protected TextView totalAmountView;
    protected TextView currencyView;
    protected EditText ref1Input;
    protected EditText ref2Input;
    protected EditText ref3Input;
    protected EditText ref4Input;
    protected TextView ref1Label;
    protected TextView ref2Label;
    protected TextView ref3Label;
    protected TextView ref4Label;
    protected LinearLayout ref1Section;
    protected LinearLayout ref2Section;
    protected LinearLayout ref3Section;
    protected LinearLayout ref4Section;
    protected LinearLayout pinpadLayout;

    protected LinearLayout readerStatusBg;
    protected ImageView batteryLogo;
    protected TextView batteryMessage;
    protected TextView batteryPercentage;
    /**
     * Last value given to setBatteryLevel. The battery runnables read it when they run, not when
     * they are posted.
     */
    protected int batteryLevel;
    protected Animation slideDownAnimation;
    /**
     * Latest five-second timer that slides the battery bar away; readerNotDetectedRunnable cancels
     * it before hiding the bar itself, so the timer does not later replay the slide animation on a
     * hidden bar.
     */
    protected CountDownTimer statusHideTimer;

    /**
     * Cast from i() during view creation; a ClassCastException is thrown there if that object does
     * not implement TransactionListenerRegistry. repeatRunnable uses it to refresh the options
     * menu.
     */
    protected TransactionListenerRegistry activityCallback;
    protected History history;
    /**
     * Parsed in showSummary from the "loyalty_json" entry of the data map; read there for
     * redeemableAmount and ratio.
     */
    private JSONObject loyaltyJson;
    /**
     * Locale.US fixes '.' as the decimal separator whatever the device locale. View creation
     * applies "#.00": 12.5 becomes "12.50" and 0.5 becomes ".50", because '#' prints no leading
     * zero.
     */
    private DecimalFormat amountFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);

    /**
     * Routes every keypad view by id: the back area removes one character and each digit button
     * appends its digit, "00" as two characters. Ids not listed fall to default and do nothing.
     * The entry rules live in appendDigit and deleteDigit, not here.
     */
    private View.OnClickListener keypadListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    PaymentFragment.this.deleteDigit(PaymentFragment.this);
                    return;
                case R.id.btn_one:
                    PaymentFragment.this.appendDigit(PaymentFragment.this,"1");
                    return;
                case R.id.btn_two:
                    PaymentFragment.this.appendDigit(PaymentFragment.this, "2");
                    return;
                case R.id.btn_three:
                    PaymentFragment.this.appendDigit(PaymentFragment.this, 3+"");
                    return;
                case R.id.btn_four:
                    PaymentFragment.this.appendDigit(PaymentFragment.this, 4+"");
                    return;
                case R.id.btn_five:
                    PaymentFragment.this.appendDigit(PaymentFragment.this, "5");
                    return;
                case R.id.btn_six:
                    PaymentFragment.this.appendDigit(PaymentFragment.this, 6+"");
                    return;
                case R.id.btn_seven:
                    PaymentFragment.this.appendDigit(PaymentFragment.this, "7");
                    return;
                case R.id.btn_eight:
                    PaymentFragment.this.appendDigit(PaymentFragment.this, "8");
                    return;
                case R.id.btn_nine:
                    PaymentFragment.this.appendDigit(PaymentFragment.this, "9");
                    return;
                case R.id.btn_zero:
                    PaymentFragment.this.appendDigit(PaymentFragment.this, "0");
                    return;
                case R.id.btn_doublezero:
                    PaymentFragment.this.appendDigit(PaymentFragment.this, "00");
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Tapping the amount display removes focus from all four reference fields; the field that had
     * focus then runs its focus listener, which restores its hint and hides the keyboard.
     */
    private View.OnClickListener clearFocusListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            PaymentFragment.this.ref1Input.clearFocus();
            PaymentFragment.this.ref2Input.clearFocus();
            PaymentFragment.this.ref3Input.clearFocus();
            PaymentFragment.this.ref4Input.clearFocus();
        }
    };

    /**
     * Inflates the cardview layout, looks up every view the class uses and attaches the keypad,
     * focus, pay and reader-none listeners. onViewReady runs once the lookups are done, so an
     * override can use those fields, and setContinueButtonVisible(false) then starts the screen in
     * the reader-not-ready state. settings is not loaded here, so the focus listeners need
     * setupReferenceFields to have run before any reference field loses focus.
     */
    @Override
    public final View a(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.cardview, container, false);
        this.continueButton = (Button) view.findViewById(R.id.reader_continue);
        this.readerNoneButton = (Button) view.findViewById(R.id.reader_none);
        this.amountFormat.applyPattern("#.00");
        this.totalAmountView = (TextView) view.findViewById(R.id.total_amount);
        this.currencyView = (TextView) view.findViewById(R.id.currency);
        this.barcodeScanButton = (ImageButton) view.findViewById(R.id.barcode_scan);
        this.ref1Input = (EditText) view.findViewById(R.id.ref_1);
        this.ref2Input = (EditText) view.findViewById(R.id.ref_2);
        this.ref3Input = (EditText) view.findViewById(R.id.ref_3);
        this.ref4Input = (EditText) view.findViewById(R.id.ref_4);
        this.ref1Label = (TextView) view.findViewById(R.id.ref1_label);
        this.ref2Label = (TextView) view.findViewById(R.id.ref2_label);
        this.ref3Label = (TextView) view.findViewById(R.id.ref3_label);
        this.ref4Label = (TextView) view.findViewById(R.id.ref4_label);
        this.ref1Section = (LinearLayout) view.findViewById(R.id.ref1_section);
        this.ref2Section = (LinearLayout) view.findViewById(R.id.ref2_section);
        this.ref3Section = (LinearLayout) view.findViewById(R.id.ref3_section);
        this.ref4Section = (LinearLayout) view.findViewById(R.id.ref4_section);
        this.pinpadLayout = (LinearLayout) view.findViewById(R.id.pinpad_layout);
        this.buttonOne = (Button) view.findViewById(R.id.btn_one);
        this.buttonTwo = (Button) view.findViewById(R.id.btn_two);
        this.buttonThree = (Button) view.findViewById(R.id.btn_three);
        this.buttonFour = (Button) view.findViewById(R.id.btn_four);
        this.buttonFive = (Button) view.findViewById(R.id.btn_five);
        this.buttonSix = (Button) view.findViewById(R.id.btn_six);
        this.buttonSeven = (Button) view.findViewById(R.id.btn_seven);
        this.buttonEight = (Button) view.findViewById(R.id.btn_eight);
        this.buttonNine = (Button) view.findViewById(R.id.btn_nine);
        this.buttonDoubleZero = (Button) view.findViewById(R.id.btn_doublezero);
        this.buttonZero = (Button) view.findViewById(R.id.btn_zero);
        this.backButton = (LinearLayout) view.findViewById(R.id.btn_back);
        this.buttonOne.setOnClickListener(this.keypadListener);
        this.buttonTwo.setOnClickListener(this.keypadListener);
        this.buttonThree.setOnClickListener(this.keypadListener);
        this.buttonFour.setOnClickListener(this.keypadListener);
        this.buttonFive.setOnClickListener(this.keypadListener);
        this.buttonSix.setOnClickListener(this.keypadListener);
        this.buttonSeven.setOnClickListener(this.keypadListener);
        this.buttonEight.setOnClickListener(this.keypadListener);
        this.buttonNine.setOnClickListener(this.keypadListener);
        this.buttonZero.setOnClickListener(this.keypadListener);
        this.buttonDoubleZero.setOnClickListener(this.keypadListener);
        this.backButton.setOnClickListener(this.keypadListener);
        this.totalAmountView = (TextView) view.findViewById(R.id.total_amount);
        this.slideDownAnimation = AnimationUtils.loadAnimation(i(), R.anim.slidebardown);
        this.readerStatusBg = (LinearLayout) view.findViewById(R.id.reader_status_bg);
        this.batteryMessage = (TextView) view.findViewById(R.id.battery_message);
        this.batteryLogo = (ImageView) view.findViewById(R.id.battery_logo);
        this.batteryPercentage = (TextView) view.findViewById(R.id.battery_percentage);
        onViewReady(view);
        setContinueButtonVisible(false);
        this.totalAmountView.setOnClickListener(this.clearFocusListener);
        // Gaining focus clears the hint so it does not sit behind typed text. Losing focus
        // restores optional for ref1Enable "1" or required for "2", then hides the keyboard. Other
        // modes leave the hint empty, but setupReferenceFields hides those sections, so they
        // cannot take focus.
        this.ref1Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    PaymentFragment.this.ref1Input.setHint("");
                    return;
                }
                if (PaymentFragment.this.settings.ref1Enable.equals("1")) {
                    PaymentFragment.this.ref1Input.setHint(PaymentFragment.this.j().getString(R.string.optional));
                } else if (PaymentFragment.this.settings.ref1Enable.equals("2")) {
                    PaymentFragment.this.ref1Input.setHint(PaymentFragment.this.j().getString(R.string.required));
                }
                PaymentFragment.this.hideKeyboard(PaymentFragment.this, PaymentFragment.this.ref1Input);
            }
        });
        // Same rule as the ref1 listener, reading ref2Enable; the ref3 and ref4 listeners below
        // repeat it for their own modes.
        this.ref2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    PaymentFragment.this.ref2Input.setHint("");
                    return;
                }
                if (PaymentFragment.this.settings.ref2Enable.equals("1")) {
                    PaymentFragment.this.ref2Input.setHint(PaymentFragment.this.j().getString(R.string.optional));
                } else if (PaymentFragment.this.settings.ref2Enable.equals("2")) {
                    PaymentFragment.this.ref2Input.setHint(PaymentFragment.this.j().getString(R.string.required));
                }
                PaymentFragment.this.hideKeyboard(PaymentFragment.this, PaymentFragment.this.ref2Input);
            }
        });
        this.ref3Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    PaymentFragment.this.ref3Input.setHint("");
                    return;
                }
                if (PaymentFragment.this.settings.ref3Enable.equals("1")) {
                    PaymentFragment.this.ref3Input.setHint(PaymentFragment.this.j().getString(R.string.optional));
                } else if (PaymentFragment.this.settings.ref3Enable.equals("2")) {
                    PaymentFragment.this.ref3Input.setHint(PaymentFragment.this.j().getString(R.string.required));
                }
                PaymentFragment.this.hideKeyboard(PaymentFragment.this, PaymentFragment.this.ref3Input);
            }
        });
        this.ref4Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    PaymentFragment.this.ref4Input.setHint("");
                    return;
                }
                if (PaymentFragment.this.settings.ref4Enable.equals("1")) {
                    PaymentFragment.this.ref4Input.setHint(PaymentFragment.this.j().getString(R.string.optional));
                } else if (PaymentFragment.this.settings.ref4Enable.equals("2")) {
                    PaymentFragment.this.ref4Input.setHint(PaymentFragment.this.j().getString(R.string.required));
                }
                PaymentFragment.this.hideKeyboard(PaymentFragment.this, PaymentFragment.this.ref4Input);
            }
        });
        this.activityCallback = (TransactionListenerRegistry) i();
        this.continueButton.setOnClickListener(this.payListener);
        this.readerNoneButton.setOnClickListener(this.readerNoneListener);
        // Handler creation comes last, after every view it will touch has been looked up; later
        // calls reuse the same handler.
        ensureHandler();
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        // ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE both get 40sp. Any other value,
        // such as ORIENTATION_UNDEFINED, gets 80sp.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE && orientation != Configuration.ORIENTATION_PORTRAIT) {
            this.setKeypadTextSize(80);
        } else {
            this.setKeypadTextSize(40);
        }
        this.S.invalidate();
    }

    /**
     * Applies the size in scaled pixels to the eleven digit buttons; the back control is a
     * LinearLayout, so its size is left unchanged.
     */
    private void setKeypadTextSize(int textSize) {
        this.buttonOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);
        this.buttonTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);
        this.buttonThree.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);
        this.buttonFour.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);
        this.buttonFive.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);
        this.buttonSix.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);
        this.buttonSeven.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);
        this.buttonEight.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);
        this.buttonNine.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);
        this.buttonDoubleZero.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);
        this.buttonZero.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);
    }

    /**
     * Makes all twelve keypad controls, the eleven digit buttons and the back area, neither
     * clickable nor focusable. No method in this class turns them back on, so a caller that needs
     * entry again must restore both flags itself.
     */
    protected final void disableKeypad() {
        this.buttonOne.setFocusable(false);
        this.buttonOne.setClickable(false);
        this.buttonTwo.setFocusable(false);
        this.buttonTwo.setClickable(false);
        this.buttonThree.setFocusable(false);
        this.buttonThree.setClickable(false);
        this.buttonFour.setFocusable(false);
        this.buttonFour.setClickable(false);
        this.buttonFive.setFocusable(false);
        this.buttonFive.setClickable(false);
        this.buttonSix.setFocusable(false);
        this.buttonSix.setClickable(false);
        this.buttonSeven.setFocusable(false);
        this.buttonSeven.setClickable(false);
        this.buttonEight.setFocusable(false);
        this.buttonEight.setClickable(false);
        this.buttonNine.setFocusable(false);
        this.buttonNine.setClickable(false);
        this.buttonDoubleZero.setFocusable(false);
        this.buttonDoubleZero.setClickable(false);
        this.buttonZero.setFocusable(false);
        this.buttonZero.setClickable(false);
        this.backButton.setFocusable(false);
        this.backButton.setClickable(false);
    }

    /**
     * Attached to the update caption of the dialog from onReceiveTerminalStatus. It passes an
     * RTUActivity intent with the rtu_dialog_intent ordinal, whose case in the result switch
     * points controller.uiCallback back at this fragment for any result code.
     */
    private DialogInterface.OnClickListener rtuUpdateListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(PaymentFragment.this.i(), RTUActivity.class);
            PaymentFragment.this.a(intent, AppConstants.DialogIntent.rtu_dialog_intent.ordinal());
        }
    };

    protected View.OnClickListener payListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            PaymentFragment.this.validateAndPay();
        }
    };

    /**
     * Checks in order: SDK activation, a non-empty amount, then required references. An inactive
     * device returns with no alert at all. Each failed check after that shows its own alert, and
     * routeToPayment runs only when all pass. cashbackEnabled is cleared first, so every attempt
     * starts with cashback off.
     */
    protected void validateAndPay() {
        this.cashbackEnabled = false;
        if (VelsafenInterface.getInstance().isActivated(this.i())) {
            if (this.amount.equals("")) {
                PaymentUtils.showAlert(this.i(), this.i().getResources().getString(R.string.header_enter_amount), this.i().getResources().getString(R.string.alert_amount_msg));
            } else if (this.areRequiredRefsFilled()) {
                routeToPayment();
            } else {
                PaymentUtils.showAlert(this.i(), this.i().getResources().getString(R.string.error), this.i().getResources().getString(R.string.error_ref_required_field));
            }
        }
    }

    /**
     * The PIN prompt comes first whenever the mode is not card mode or per-transaction PIN is
     * supported; its result case then picks tips or submitTransaction. In card mode without
     * per-transaction PIN, tips come next when supported, otherwise the transaction starts at
     * once. Example: card mode, no per-transaction PIN and tips on gives openTipsScreen.
     */
    protected void routeToPayment() {
        if (!PaymentUtils.isCardMode() || MerchantPreferences.isPinPerTransactionSupported()) {
            this.openPinPrompt();
        } else if (MerchantPreferences.isTipsSupported()) {
            this.openTipsScreen();
        } else {
            this.submitTransaction();
        }
    }

    /**
     * Sends the raw amount under "amount_in_cent", the card_menu header and the currency code with
     * the tips_dialog_intent ordinal; that result case stores the returned tip and calls
     * submitTransaction.
     */
    public final void openTipsScreen() {
        Intent intent = new Intent(i(), TranxTipsA.class);
        intent.putExtra("amount_in_cent", this.amount);
        intent.putExtra("header_text", j().getString(R.string.card_menu));
        intent.putExtra("currency", this.settings.currencyCode);
        this.a(intent, AppConstants.DialogIntent.tips_dialog_intent.ordinal());
    }

    /**
     * Shows the shared progress indicator, then asks the controller to reset the terminal. The
     * indicator stays until PaymentUtils.hideProgress runs, which setLoading and clear both call.
     */
    private View.OnClickListener readerNoneListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            PaymentUtils.showProgress(PaymentFragment.this.i());
            PaymentFragment.this.controller.resetTerminal();
        }
    };

    /**
     * Each battery runnable shows the status bar with its own colour, message, icon and
     * percentage, then starts a five-second CountDownTimer whose finish slides the bar down and
     * hides it. onTick is empty, so the 1000 ms tick interval has no visible effect.
     */
    private Runnable batteryFullRunnable = new Runnable() {
        @Override
        public final void run() {
            PaymentFragment.this.readerStatusBg.setVisibility(View.VISIBLE);
            PaymentFragment.this.readerStatusBg.setBackgroundResource(R.drawable.footer_bg_green);
            PaymentFragment.this.batteryMessage.setText(PaymentFragment.this.j().getString(R.string.battery_full));
            PaymentFragment.this.batteryLogo.setVisibility(View.VISIBLE);
            PaymentFragment.this.batteryLogo.setBackgroundResource(R.drawable.battery_full);
            // Always shows 100%, not batteryLevel. setBatteryLevel posts this only for exactly 100.
            PaymentFragment.this.batteryPercentage.setText(" " + 100 + "%");
            PaymentFragment.this.statusHideTimer = new CountDownTimer(5000, 1000) {
                @Override
                public final void onTick(long millisUntilFinished) {
                }

                @Override
                public final void onFinish() {
                    PaymentFragment.this.readerStatusBg.startAnimation(PaymentFragment.this.slideDownAnimation);
                    PaymentFragment.this.readerStatusBg.setVisibility(View.GONE);
                }
            }.start();
        }
    };

    /**
     * Posted for levels 61 to 99, on a green bar with the battery_high message and the high icon.
     */
    private Runnable batteryHighRunnable = new Runnable() {
        @Override
        public final void run() {
            PaymentFragment.this.readerStatusBg.setVisibility(View.VISIBLE);
            PaymentFragment.this.readerStatusBg.setBackgroundResource(R.drawable.footer_bg_green);
            PaymentFragment.this.batteryMessage.setText(PaymentFragment.this.j().getString(R.string.battery_high));
            PaymentFragment.this.batteryLogo.setVisibility(View.VISIBLE);
            PaymentFragment.this.batteryLogo.setBackgroundResource(R.drawable.battery_high);
            PaymentFragment.this.batteryPercentage.setText(" " + PaymentFragment.this.batteryLevel + "%");
            PaymentFragment.this.statusHideTimer = new CountDownTimer(5000, 1000) {
                @Override
                public final void onTick(long millisUntilFinished) {
                }

                @Override
                public final void onFinish() {
                    PaymentFragment.this.readerStatusBg.startAnimation(PaymentFragment.this.slideDownAnimation);
                    PaymentFragment.this.readerStatusBg.setVisibility(View.GONE);
                }
            }.start();
        }
    };

    /**
     * Posted for levels 31 to 60, on a green bar with the mid icon and the battery_high message.
     */
    private Runnable batteryMidRunnable = new Runnable() {
        @Override
        public final void run() {
            PaymentFragment.this.readerStatusBg.setVisibility(View.VISIBLE);
            PaymentFragment.this.readerStatusBg.setBackgroundResource(R.drawable.footer_bg_green);
            PaymentFragment.this.batteryMessage.setText(PaymentFragment.this.j().getString(R.string.battery_high));
            PaymentFragment.this.batteryLogo.setVisibility(View.VISIBLE);
            PaymentFragment.this.batteryLogo.setBackgroundResource(R.drawable.battery_mid);
            PaymentFragment.this.batteryPercentage.setText(" " + PaymentFragment.this.batteryLevel + "%");
            PaymentFragment.this.statusHideTimer = new CountDownTimer(5000, 1000) {
                @Override
                public final void onTick(long millisUntilFinished) {
                }

                @Override
                public final void onFinish() {
                    PaymentFragment.this.readerStatusBg.startAnimation(PaymentFragment.this.slideDownAnimation);
                    PaymentFragment.this.readerStatusBg.setVisibility(View.GONE);
                }
            }.start();
        }
    };

    /**
     * Posted for levels 11 to 30, the only band drawn on an orange bar.
     */
    private Runnable batteryLowRunnable = new Runnable() {
        @Override
        public final void run() {
            PaymentFragment.this.readerStatusBg.setVisibility(View.VISIBLE);
            PaymentFragment.this.readerStatusBg.setBackgroundResource(R.drawable.footer_bg_orange);
            PaymentFragment.this.batteryMessage.setText(PaymentFragment.this.j().getString(R.string.battery_mid));
            PaymentFragment.this.batteryLogo.setVisibility(View.VISIBLE);
            PaymentFragment.this.batteryLogo.setBackgroundResource(R.drawable.battery_low);
            PaymentFragment.this.batteryPercentage.setText(" " + PaymentFragment.this.batteryLevel + "%");
            PaymentFragment.this.statusHideTimer = new CountDownTimer(5000, 1000) {
                @Override
                public final void onTick(long millisUntilFinished) {
                }

                @Override
                public final void onFinish() {
                    PaymentFragment.this.readerStatusBg.startAnimation(PaymentFragment.this.slideDownAnimation);
                    PaymentFragment.this.readerStatusBg.setVisibility(View.GONE);
                }
            }.start();
        }
    };

    /**
     * Red bar with the battery_low message. It covers every value setBatteryLevel does not place in
     * another band.
     */
    private Runnable batteryCriticalRunnable = new Runnable() {
        @Override
        public final void run() {
            PaymentFragment.this.readerStatusBg.setVisibility(View.VISIBLE);
            PaymentFragment.this.readerStatusBg.setBackgroundResource(R.drawable.footer_bg_red);
            PaymentFragment.this.batteryMessage.setText(PaymentFragment.this.j().getString(R.string.battery_low));
            PaymentFragment.this.batteryLogo.setBackgroundResource(R.drawable.battery_critical);
            PaymentFragment.this.batteryLogo.setVisibility(View.VISIBLE);
            PaymentFragment.this.batteryPercentage.setText(" " + PaymentFragment.this.batteryLevel + "%");
            PaymentFragment.this.statusHideTimer = new CountDownTimer(5000, 1000) {
                @Override
                public final void onTick(long millisUntilFinished) {
                }

                @Override
                public final void onFinish() {
                    PaymentFragment.this.readerStatusBg.startAnimation(PaymentFragment.this.slideDownAnimation);
                    PaymentFragment.this.readerStatusBg.setVisibility(View.GONE);
                }
            }.start();
        }
    };

    /**
     * Calls the onLoadingChanged hook with false. It is posted after a successful activation only
     * when neither multi-merchant nor login is supported; the base hook is empty.
     */
    protected Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            PaymentFragment.this.onLoadingChanged(false);
        }
    };

    /**
     * Asks the registry to refresh its options menu. It is posted after every successful
     * activation result that is not a contact-support exit, whichever branch ran before it.
     */
    private Runnable repeatRunnable = new Runnable() {
        @Override
        public final void run() {
            PaymentFragment.this.activityCallback.refreshOptionsMenu();
        }
    };

    /**
     * Posted by onCancel: dismisses open dialogs, shows the reader-none button in place of
     * continue and labels it with reader_init_failed.
     */
    private Runnable readerInitFailedRunnable = new Runnable() {
        @Override
        public final void run() {
            PaymentFragment.this.clear();
            PaymentFragment.this.setContinueButtonVisible(false);
            PaymentFragment.this.readerNoneButton.setText(PaymentFragment.this.i().getResources().getString(R.string.reader_init_failed));
        }
    };

    /**
     * Posted when setButtonsEnabled gets false. Besides dismissing dialogs, it cancels the battery
     * hide timer and clears the bar's animation, then hides the bar at once, so no battery reading
     * stays on screen without a reader.
     */
    private Runnable readerNotDetectedRunnable = new Runnable() {
        @Override
        public final void run() {
            PaymentFragment.this.clear();
            if (PaymentFragment.this.statusHideTimer != null) {
                PaymentFragment.this.statusHideTimer.cancel();
            }
            PaymentFragment.this.readerStatusBg.clearAnimation();
            PaymentFragment.this.readerStatusBg.setVisibility(View.GONE);
            PaymentFragment.this.setContinueButtonVisible(false);
            // By the time the post runs i() may return null, and then only the label change is
            // skipped.
            if (PaymentFragment.this.i() != null) {
                PaymentFragment.this.readerNoneButton.setText(PaymentFragment.this.i().getResources().getString(R.string.reader_not_detected));
            }
        }
    };

    /**
     * Redeem choice in showSummary's two-button dialog: clears open dialogs, wraps redeemData in a
     * one-element list and passes it to Redeem under the "redemWRT" key.
     */
    DialogInterface.OnClickListener redeemListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            PaymentFragment.this.clear();
            Intent intent = new Intent(PaymentFragment.this.i(), Redeem.class);
            ArrayList<HashMap<String, String>> loyaltyData = new ArrayList();
            loyaltyData.add(PaymentFragment.this.redeemData);
            intent.putExtra("redemWRT", loyaltyData);
            PaymentFragment.this.a(intent);
        }
    };

    /**
     * Pay-full choice in showSummary's two-button dialog; passes the stored redeemData to
     * controller.payInFull.
     */
    DialogInterface.OnClickListener payFullListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            PaymentFragment.this.controller.payInFull(PaymentFragment.this.redeemData);
        }
    };

    /**
     * Listener for the single-button dialogs from showTransaction and showSummary; it also passes
     * redeemData to controller.payInFull.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            PaymentFragment.this.controller.payInFull(PaymentFragment.this.redeemData);
        }
    };

    /**
     * Keeps the first handler, so a second view creation does not replace a handler that may
     * already have posts queued.
     */
    protected void ensureHandler() {
        if (this.uiHandler == null) {
            this.uiHandler = new Handler();
        }
    }

    /**
     * The merchant-list result case writes the chosen name into this view, so it must be set
     * before that screen returns OK.
     */
    public final void setTitleView(TextView merchantNameView) {
        this.merchantNameView = merchantNameView;
    }

    /**
     * Must be called before setupReferenceFields, which calls performDeviceAction on it, and
     * before any pay, reader-none or dialog button is used.
     */
    public final void setTransactionController(TransactionController controller) {
        this.controller = controller;
    }

    /**
     * Mode 32 is SOFT_INPUT_ADJUST_PAN, so the window pans instead of resizing when the keyboard
     * opens. settings must load before resetInputs, which reads fgsFlagFour and currencyCode.
     * maxAmountLength must load before any key is accepted.
     */
    public final void setupReferenceFields() {
        this.i().getWindow().setSoftInputMode(32);
        this.settings = new MerchantPreferences(this.i());
        this.resetInputs();
        this.maxAmountLength = MerchantPreferences.getMaxAmountLength();
        this.controller.performDeviceAction();
        this.settings = new MerchantPreferences(this.i());
        // Each section shows only for mode "1" (optional) or "2" (required); any other value, such
        // as "" or "0", hides it. Example: ref1Enable "2" shows ref1Name as the label, and the
        // required hint replaces the ref1Value hint set just before, so ref1Value never stays
        // visible.
        if (!this.settings.ref1Enable.equals("1") && !this.settings.ref1Enable.equals("2")) {
            this.ref1Section.setVisibility(View.GONE);
        } else {
            this.ref1Section.setVisibility(View.VISIBLE);
            this.ref1Label.setText(this.settings.ref1Name);
            this.ref1Input.setHint(this.settings.ref1Value);
            if (this.settings.ref1Enable.equals("1")) {
                this.ref1Input.setHint(this.i().getResources().getString(R.string.optional));
            } else if (this.settings.ref1Enable.equals("2")) {
                this.ref1Input.setHint(this.i().getResources().getString(R.string.required));
            }
        }
        if (!this.settings.ref2Enable.equals("1") && !this.settings.ref2Enable.equals("2")) {
            this.ref2Section.setVisibility(View.GONE);
        } else {
            this.ref2Section.setVisibility(View.VISIBLE);
            this.ref2Label.setText(this.settings.ref2Name);
            this.ref2Input.setHint(this.settings.ref2Value);
            if (this.settings.ref2Enable.equals("1")) {
                this.ref2Input.setHint(this.i().getResources().getString(R.string.optional));
            } else if (this.settings.ref2Enable.equals("2")) {
                this.ref2Input.setHint(this.i().getResources().getString(R.string.required));
            }
        }
        if (!this.settings.ref3Enable.equals("1") && !this.settings.ref3Enable.equals("2")) {
            this.ref3Section.setVisibility(View.GONE);
        } else {
            this.ref3Section.setVisibility(View.VISIBLE);
            this.ref3Label.setText(this.settings.ref3Name);
            this.ref3Input.setHint(this.settings.ref3Value);
            if (this.settings.ref3Enable.equals("1")) {
                this.ref3Input.setHint(this.j().getString(R.string.optional));
            } else if (this.settings.ref3Enable.equals("2")) {
                this.ref3Input.setHint(this.j().getString(R.string.required));
            }
        }
        if (!this.settings.ref4Enable.equals("1") && !this.settings.ref4Enable.equals("2")) {
            this.ref4Section.setVisibility(View.GONE);
        } else {
            this.ref4Section.setVisibility(View.VISIBLE);
            this.ref4Label.setText(this.settings.ref4Name);
            this.ref4Input.setHint(this.settings.ref4Value);
            if (this.settings.ref4Enable.equals("1")) {
                this.ref4Input.setHint(this.j().getString(R.string.optional));
            } else if (this.settings.ref4Enable.equals("2")) {
                this.ref4Input.setHint(this.j().getString(R.string.required));
            }
        }
    }

    /**
     * Redraws the amount after each edit. With fgsFlagFour set and a symbol that is not three
     * characters long, the symbol is placed in front of the amount and the separate currency label
     * hidden; otherwise the label shows the currency code. Example: a symbol "$" gives "$ "
     * followed by the formatted amount. feeApplied is passed to formatAmount only when the amount
     * is empty.
     */
    public final void updateAmountDisplay() {
        String symbol = PaymentUtils.currencySymbol(this.settings.currencyCode);
        if (this.amount.equals("")) {
            if (this.settings.fgsFlagFour) {
                if (symbol.length() == 3) {
                    this.currencyView.setVisibility(View.VISIBLE);
                    this.currencyView.setText(this.settings.currencyCode);
                    this.totalAmountView.setText(PaymentUtils.formatAmount("0", this.settings.currencyCode, this.feeApplied));
                } else {
                    this.currencyView.setVisibility(View.GONE);
                    this.totalAmountView.setText(symbol + " " + PaymentUtils.formatAmount("0", this.settings.currencyCode, this.feeApplied));
                }
            } else {
                this.currencyView.setVisibility(View.VISIBLE);
                this.currencyView.setText(this.settings.currencyCode);
                this.totalAmountView.setText(PaymentUtils.formatAmount("0", this.settings.currencyCode));
            }
        } else if (this.settings.fgsFlagFour) {
            if (symbol.length() == 3) {
                this.currencyView.setVisibility(View.VISIBLE);
                this.currencyView.setText(this.settings.currencyCode);
                this.totalAmountView.setText(PaymentUtils.formatAmount(this.amount, this.settings.currencyCode));
            } else {
                this.currencyView.setVisibility(View.GONE);
                this.totalAmountView.setText(symbol + " " + PaymentUtils.formatAmount(this.amount, this.settings.currencyCode));
            }
        } else {
            // This branch shows the label without setting its text, so it keeps what resetInputs
            // or an earlier call wrote there.
            this.currencyView.setVisibility(View.VISIBLE);
            this.totalAmountView.setText(PaymentUtils.formatAmount(this.amount, this.settings.currencyCode));
        }
    }

    /**
     * Example with maxAmountLength 6: from "" the keys 0 and 00 are dropped and 5 gives "5"; from
     * "1234" the key 00 gives "123400" (length 6); from "12345" the key 00 is rejected (7 > 6) but
     * 0 is accepted. A rejected key leaves the display untouched.
     */
    private void appendDigit(PaymentFragment fragment, String digit) {
        // Leading zeros are ignored and the amount never grows past the configured length
        if ((!digit.equals("0") && !digit.equals("00") || fragment.amount.length() != 0)
                && fragment.amount.length() + digit.length() <= fragment.maxAmountLength) {
            fragment.amount = fragment.amount + digit;
            fragment.updateAmountDisplay();
        }
    }

    /**
     * Removes one character, so an amount built with the 00 key needs two deletes to undo it:
     * "1200" becomes "120", then "12". An empty amount is left as it is.
     */
    private void deleteDigit(PaymentFragment fragment) {
        if (!TextUtils.isEmpty(fragment.amount)) {
            fragment.amount = fragment.amount.substring(0, fragment.amount.length() - 1);
            fragment.updateAmountDisplay();
        }
    }

    /**
     * Passes the scan intent from PaymentUtils with the barcode_scanner_dialog_intent ordinal;
     * setupBarcodeButton is the only place that attaches this listener.
     */
    protected View.OnClickListener barcodeListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            Intent barcodeIntent = PaymentUtils.buildBarcodeScanIntent(PaymentFragment.this.i());
            PaymentFragment.this.a(barcodeIntent, AppConstants.DialogIntent.barcode_scanner_dialog_intent.ordinal());
        }
    };

    /**
     * A field blocks payment only when its section is visible, its mode is "2" and its text is
     * exactly empty. Optional fields and hidden sections always pass, and whitespace-only text
     * counts as filled. Example: ref2Enable "2" with ref2 left blank returns false, and
     * validateAndPay shows the required-field alert.
     */
    protected final boolean areRequiredRefsFilled() {
        if (this.ref1Section.getVisibility() == View.VISIBLE && this.settings.ref1Enable.equals("2") && (this.ref1Input.getText().toString().equals("") || this.ref1Input.getText().toString() == null)) {
            return false;
        }
        if (this.ref2Section.getVisibility() == View.VISIBLE && this.settings.ref2Enable.equals("2") && (this.ref2Input.getText().toString().equals("") || this.ref2Input.getText().toString() == null)) {
            return false;
        }
        if (this.ref3Section.getVisibility() == View.VISIBLE && this.settings.ref3Enable.equals("2") && (this.ref3Input.getText().toString().equals("") || this.ref3Input.getText().toString() == null)) {
            return false;
        }
        if (this.ref4Section.getVisibility() == View.VISIBLE && this.settings.ref4Enable.equals("2") && (this.ref4Input.getText().toString().equals("") || this.ref4Input.getText().toString() == null)) {
            return false;
        }
        return true;
    }

    /**
     * Clears all four references and the amount and draws a zero amount. The zero display uses the
     * current feeApplied, and only afterwards are feeApplied and cashbackAmount cleared, so moving
     * those two lines up would change that display. settings must already be loaded, as
     * setupReferenceFields ensures before calling it.
     */
    @Override
    public final void resetInputs() {
        this.ref1Input.setText("");
        this.ref2Input.setText("");
        this.ref3Input.setText("");
        this.ref4Input.setText("");
        this.amount = "";
        String symbol;
        // The symbol is looked up only when fgsFlagFour is set. A three-character symbol falls to
        // the else branch, which gives the same label-plus-amount layout that updateAmountDisplay
        // uses.
        if (this.settings.fgsFlagFour && (symbol = PaymentUtils.currencySymbol(this.settings.currencyCode)).length() != 3) {
            this.currencyView.setVisibility(View.GONE);
            this.totalAmountView.setText(symbol + " " + PaymentUtils.formatAmount("0", this.settings.currencyCode, this.feeApplied));
        } else {
            this.currencyView.setVisibility(View.VISIBLE);
            this.currencyView.setText(this.settings.currencyCode);
            this.totalAmountView.setText(PaymentUtils.formatAmount("0", this.settings.currencyCode, this.feeApplied));
        }
        this.feeApplied = false;
        this.cashbackAmount = "";
    }

    /**
     * Turns requestCode back into a DialogIntent by ordinal, so it must be one of the ordinals
     * this class passes out; any other value throws ArrayIndexOutOfBoundsException. Several cases
     * read data without a null check and so need a non-null Intent. result_dialog_intent, used by
     * showReceipt, has no case and reaches default.
     */
    @Override
    public void a(int requestCode, int resultCode, final Intent data) {
        switch (AppConstants.DialogIntent.values()[requestCode]) {
            case none:
                return;
            case barcode_scanner_dialog_intent:
                // A scan is used only on OK with a non-empty scanned_value; scanned_type defaults
                // to 0 when absent. PaymentUtils.parseScanData splits it into amount,
                // amount_required and ref_1 to ref_4.
                if (resultCode == Activity.RESULT_OK) {
                    String scannedData = data.getStringExtra("scanned_value");
                    int scannedType = data.getIntExtra("scanned_type", 0);
                    if (!TextUtils.isEmpty(scannedData)) {
                        HashMap<String, String> referenceValues = PaymentUtils.parseScanData(scannedType, scannedData);
                        String isAmountRequired = referenceValues.get("amount_required");
                        String amount = referenceValues.get("amount");
                        String ref1Value = referenceValues.get("ref_1");
                        String ref2Value = referenceValues.get("ref_2");
                        String ref3Value = referenceValues.get("ref_3");
                        String ref4Value = referenceValues.get("ref_4");
                        // A code that marks the amount as required but carries none is rejected
                        // before anything changes, so the keyed amount and the reference fields
                        // stay as they were.
                        if (!TextUtils.isEmpty(isAmountRequired) && TextUtils.isEmpty(amount)) {
                            PaymentUtils.showInvalidBarcode(this.i(), scannedData);
                            return;
                        }
                        if (!TextUtils.isEmpty(amount)) {
                            // Taken as-is, bypassing the keypad's length and leading-zero rules.
                            // The display goes through updateAmountDisplay, as for keyed entry.
                            this.amount = amount;
                            this.updateAmountDisplay();
                        }
                        // Each visible section takes its scanned value, and a missing value
                        // empties the field; hidden sections ignore theirs, so a scan cannot fill
                        // a field the merchant turned off.
                        if (this.ref1Section.getVisibility() == View.VISIBLE) {
                            this.ref1Input.setText(ref1Value);
                        }
                        if (this.ref2Section.getVisibility() == View.VISIBLE) {
                            this.ref2Input.setText(ref2Value);
                        }
                        if (this.ref3Section.getVisibility() == View.VISIBLE) {
                            this.ref3Input.setText(ref3Value);
                        }
                        if (this.ref4Section.getVisibility() == View.VISIBLE) {
                            this.ref4Input.setText(ref4Value);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case activation_dialog_intent:
                // feeApplied is set before the contactSupport check, so it holds even on that
                // early return. Multi-merchant opens the merchant list, with login when supported;
                // login alone opens staff login; setupReferenceFields reloads settings after
                // either. With neither, the loading hook runs instead.
                if (resultCode == Activity.RESULT_OK) {
                    this.feeApplied = true;
                    if (data.getBooleanExtra("contactSupport", false)) {
                        return;
                    }
                    if (MerchantPreferences.isMultiMerchantSupported()) {
                        if (MerchantPreferences.isLoginSupported()) {
                            this.openMerchantListForLogin();
                        } else {
                            this.openMerchantList();
                        }
                        this.setupReferenceFields();
                    } else if (MerchantPreferences.isLoginSupported()) {
                        this.openStaffLogin();
                        this.setupReferenceFields();
                    } else {
                        this.uiHandler.post(this.refreshRunnable);
                    }
                    this.uiHandler.post(this.repeatRunnable);
                    return;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling activation calls finish on i(); any other result code does
                    // nothing.
                    this.i().finish();
                    return;
                } else {
                    return;
                }
            case tips_dialog_intent:
                // On OK the returned tip replaces the field, which getTotalAmount and getTipAmount
                // then read, and the transaction starts at once. A cancelled tips screen leaves
                // tip unchanged and starts nothing.
                if (resultCode == Activity.RESULT_OK) {
                    this.tip = data.getStringExtra("tip");
                    this.submitTransaction();
                    return;
                }
                return;
            case pin_dialog_intent:
                // After the PIN, tips are offered only when tips are supported and command is
                // "pay"; otherwise the transaction starts. A cancel calls finish on i() only when
                // data is present and carries close=true; every other result just returns.
                if (resultCode == Activity.RESULT_OK) {
                    if (MerchantPreferences.isTipsSupported() && this.command.equals("pay")) {
                        this.openTipsScreen();
                        return;
                    } else {
                        this.submitTransaction();
                        return;
                    }
                } else if (resultCode != Activity.RESULT_CANCELED || data == null || !data.getBooleanExtra("close", false)) {
                    return;
                } else {
                    this.i().finish();
                    return;
                }
            case merchant_list_intent:
                // On OK the chosen merchant name goes into merchantNameView from setTitleView. A
                // cancel with close=true calls finish on i(); data must be non-null when the
                // result is a cancel.
                if (resultCode == Activity.RESULT_OK) {
                    String mti = data.getStringExtra("selected_merchant_name");
                    this.merchantNameView.setText(mti);
                    return;
                } else if (resultCode != Activity.RESULT_CANCELED || !data.getBooleanExtra("close", false)) {
                    return;
                } else {
                    this.i().finish();
                    return;
                }
            case rtu_dialog_intent:
                // Any result, even a cancel, points controller.uiCallback back at this fragment.
                this.controller.uiCallback = this;
                return;
            case signature_dialog_intent:
                // On OK the signature data goes to controller.onSignatureReceived 100 ms later
                // through a new Handler on the current thread's looper; data is final so the
                // delayed call can capture it. Any other result shows the cancellation message in
                // the progress dialog and refreshes the controller.
                if (resultCode == Activity.RESULT_OK) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            PaymentFragment.this.controller.onSignatureReceived(data);
                        }
                    }, 100);
                    return;
                }
                this.showMessage(this.j().getString(R.string.msg_cancellation));
                this.controller.refresh();
                return;
            case staff_login:
                // The result code is ignored; only close=true in data calls finish on i(), and
                // data must be non-null.
                if (!data.getBooleanExtra("close", false)) {
                    return;
                } else {
                    this.i().finish();
                    return;
                }
            default:
                return;
        }
    }

    protected final void submitTransaction() {
        String amount;
        // getTotalAmount returns calculateTotal of amount, tip and cashbackAmount, and the limit is
        // checked on that. When it is exceeded, an alert with an empty title is shown and nothing
        // is started.
        if (PaymentUtils.isLongerThan12Digits(this.getTotalAmount())) {
            amount = "";
            this.setField(amount, this.j().getString(R.string.error_amount_exceed));
            return;
        }
        // Reached from routeToPayment and from the tips and PIN result cases; only command is
        // passed to the controller here.
        this.controller.startTransaction(this.command);
    }

    @Override
    public final void g_() {
        super.g_();
    }

    /**
     * Dismisses a showing progress dialog before handing on to super.h_().
     */
    @Override
    public final void h_() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.h_();
    }

    /**
     * The continue and reader-none buttons always swap, so exactly one of the two is visible after
     * each call.
     */
    protected final void setContinueButtonVisible(boolean visible) {
        if (visible) {
            this.continueButton.setVisibility(View.VISIBLE);
            this.readerNoneButton.setVisibility(View.GONE);
            return;
        }
        this.continueButton.setVisibility(View.GONE);
        this.readerNoneButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the continue button, then, when verifyVersion is set, asks the SDK for checkRTUVersion
     * on the matching reader object, passing this fragment as the RemoteTCListener. Only the two
     * reader types tested here are checked; any other type just shows the button.
     */
    private synchronized Runnable createRtuCheckRunnable(final boolean verifyVersion) {
        return new Runnable() {
            @Override
            public final void run() {
                PaymentFragment.this.setContinueButtonVisible(true);
                if (verifyVersion && TransactionController.getInstance().deviceType == AppConstants.ReaderType.miura) {
                    VelsafenInterface.getInstance().checkRTUVersion(PaymentFragment.this.i(), TransactionController.getInstance().readerManager.miuraReader, PaymentFragment.this);
                } else if (verifyVersion && TransactionController.getInstance().deviceType == AppConstants.ReaderType.ST100) {
                    // In the ST100 branch the check is skipped when the reader manager reports the
                    // ReaderType.MP200 string; the continue button is already visible by then.
                    if (PaymentFragment.this.controller.readerManager.getReaderType().contentEquals(AppConstants.ReaderType.MP200.toString())) return;
                    VelsafenInterface.getInstance().checkRTUVersion(PaymentFragment.this.i(), TransactionController.getInstance().readerManager.st100Reader, PaymentFragment.this);
                }
            }
        };
    }

    /**
     * A showing progress dialog is reused and only its body text updated; an empty message leaves
     * the old text. Otherwise a non-cancellable dialog is built from the initialize layout with a
     * blinking body text, and cancelButton and contactlessButton are re-bound to its views.
     */
    private synchronized Runnable createMessageDialogRunnable(final String message) {
        return new Runnable() {
            @Override
            public final void run() {
                if (PaymentFragment.this.progressDialog != null && PaymentFragment.this.progressDialog.isShowing()) {
                    if (!TextUtils.isEmpty(message)) {
                        ((TextView) PaymentFragment.this.progressDialog.findViewById(R.id.bodyMessage)).setVisibility(View.VISIBLE);
                        ((TextView) PaymentFragment.this.progressDialog.findViewById(R.id.bodyMessage)).setText(message);
                    }
                } else {
                    PaymentFragment.this.progressDialog = new Dialog(PaymentFragment.this.i(), android.R.style.Theme_Light);
                    // Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before
                    // setContentView on the next line.
                    PaymentFragment.this.progressDialog.requestWindowFeature(1);
                    PaymentFragment.this.progressDialog.setContentView(R.layout.initialize);
                    PaymentFragment.this.progressDialog.setCancelable(false);
                    ((TextView) PaymentFragment.this.progressDialog.findViewById(R.id.bodyMessage)).setAnimation(AnimationUtils.loadAnimation(PaymentFragment.this.i(), R.anim.blink));
                    PaymentFragment.this.cancelButton = (Button) PaymentFragment.this.progressDialog.findViewById(R.id.btn_cancel);
                    PaymentFragment.this.contactlessButton = (Button) PaymentFragment.this.progressDialog.findViewById(R.id.btn_contactless);
                    // message must not be null, since equals runs on it here before any isEmpty
                    // check. The cancel button is offered unless the message is the cancellation
                    // text or the reader type is one of the three listed; its click calls
                    // cancelDeviceTransaction.
                    if (!(message.equals(PaymentFragment.this.j().getString(R.string.msg_cancellation)) || PaymentFragment.this.controller.deviceType == AppConstants.ReaderType.ST100 || PaymentFragment.this.controller.deviceType == AppConstants.ReaderType.ST400 || PaymentFragment.this.controller.deviceType == AppConstants.ReaderType.MP200)) {
                        PaymentFragment.this.cancelButton.setVisibility(View.VISIBLE);
                        if (PaymentFragment.this.controller.deviceType == AppConstants.ReaderType.miura) {
                            // For the M010 SERIES the contactless button needs fgsCountTwo;
                            // without it the cancel button is hidden too. Other SERIES values keep
                            // cancel and add no contactless button.
                            if (PaymentFragment.this.controller.readerManager.miuraReader.SERIES == ReaderMiura.MIURA_TYPE.M010) {
                                if (PaymentFragment.this.settings.fgsCountTwo) {
                                    PaymentFragment.this.contactlessButton.setVisibility(View.VISIBLE);
                                    PaymentFragment.this.contactlessButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View v) {
                                            PaymentFragment.this.cancelButton.setVisibility(View.GONE);
                                            PaymentFragment.this.contactlessButton.setVisibility(View.GONE);
                                            PaymentFragment.this.controller.readerManager.startContactless();
                                        }
                                    });
                                } else {
                                    PaymentFragment.this.cancelButton.setVisibility(View.GONE);
                                }
                            }
                        } else if (PaymentFragment.this.controller.deviceType == AppConstants.ReaderType.wisepad_2_plus || PaymentFragment.this.controller.deviceType == AppConstants.ReaderType.wisepad_2) {
                            PaymentFragment.this.contactlessButton.setVisibility(View.VISIBLE);
                            PaymentFragment.this.contactlessButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    PaymentFragment.this.cancelButton.setVisibility(View.GONE);
                                    PaymentFragment.this.contactlessButton.setVisibility(View.GONE);
                                    PaymentFragment.this.controller.readerManager.startContactless();
                                }
                            });
                        }
                        PaymentFragment.this.cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                PaymentFragment.this.controller.cancelDeviceTransaction();
                            }
                        });
                    }
                    // Empty text hides the body rather than leaving a blank line in the dialog.
                    if (!TextUtils.isEmpty(message)) {
                        ((TextView) PaymentFragment.this.progressDialog.findViewById(R.id.bodyMessage)).setVisibility(View.VISIBLE);
                        ((TextView) PaymentFragment.this.progressDialog.findViewById(R.id.bodyMessage)).setText(message);
                    } else {
                        ((TextView) PaymentFragment.this.progressDialog.findViewById(R.id.bodyMessage)).setVisibility(View.GONE);
                    }
                    PaymentFragment.this.progressDialog.show();
                }
            }
        };
    }

    /**
     * Updates run only while the progress dialog is showing and are dropped otherwise. showMessage
     * and showProgress both post to uiHandler in call order, so calling showMessage first, as
     * RepeatAcceptListener does, builds the dialog before the step is drawn.
     */
    private synchronized Runnable createProgressRunnable(final TransactionInterfaceListener.TRANXPROGRESS progress) {
        return new Runnable() {
            @Override
            public final void run() {
                if (PaymentFragment.this.progressDialog != null && PaymentFragment.this.progressDialog.isShowing()) {
                    ((TextView) PaymentFragment.this.progressDialog.findViewById(R.id.bodyMessage)).setVisibility(View.VISIBLE);
                    setProgressText(PaymentFragment.this, progress);
                    setProgressSteps(PaymentFragment.this, progress);
                }
            }
        };
    }

    /**
     * Sets the body text for each stage; processing keeps the existing text. The cancel and
     * contactless buttons are hidden for processing, reading and sending only, and later stages
     * leave them as they are. Both buttons are bound when progressDialog is built, and the caller
     * runs this only while that dialog is showing.
     */
    private static void setProgressText(PaymentFragment fragment, TransactionInterfaceListener.TRANXPROGRESS progress) {
        switch (progress) {
            case processing:
                fragment.cancelButton.setVisibility(View.GONE);
                fragment.contactlessButton.setVisibility(View.GONE);
                return;
            case reading:
                ((TextView) fragment.progressDialog.findViewById(R.id.bodyMessage)).setText(fragment.j().getString(R.string.msg_reading));
                fragment.cancelButton.setVisibility(View.GONE);
                fragment.contactlessButton.setVisibility(View.GONE);
                return;
            case sending:
                ((TextView) fragment.progressDialog.findViewById(R.id.bodyMessage)).setText(fragment.j().getString(R.string.msg_sending));
                fragment.cancelButton.setVisibility(View.GONE);
                fragment.contactlessButton.setVisibility(View.GONE);
                return;
            case receiving:
                ((TextView) fragment.progressDialog.findViewById(R.id.bodyMessage)).setText(fragment.j().getString(R.string.msg_receiving));
                return;
            case verifying:
                ((TextView) fragment.progressDialog.findViewById(R.id.bodyMessage)).setText(fragment.j().getString(R.string.msg_verifying));
                return;
            case reversing:
                ((TextView) fragment.progressDialog.findViewById(R.id.bodyMessage)).setText(fragment.j().getString(R.string.msg_reversing));
                return;
            default:
                return;
        }
    }

    /**
     * Shows one more of the five step rows per stage: processing shows row 0, reading rows 0 to 1,
     * sending 0 to 2, receiving 0 to 3, and verifying or reversing break out of the switch to show
     * all five. Any other stage returns and leaves the rows as they are.
     */
    private static void setProgressSteps(PaymentFragment fragment, TransactionInterfaceListener.TRANXPROGRESS progress) {
        switch (progress) {
            case processing:
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_0)).setVisibility(View.VISIBLE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_1)).setVisibility(View.GONE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_2)).setVisibility(View.GONE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_3)).setVisibility(View.GONE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_4)).setVisibility(View.GONE);
                return;
            case reading:
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_0)).setVisibility(View.VISIBLE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_1)).setVisibility(View.VISIBLE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_2)).setVisibility(View.GONE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_3)).setVisibility(View.GONE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_4)).setVisibility(View.GONE);
                return;
            case sending:
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_0)).setVisibility(View.VISIBLE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_1)).setVisibility(View.VISIBLE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_2)).setVisibility(View.VISIBLE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_3)).setVisibility(View.GONE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_4)).setVisibility(View.GONE);
                return;
            case receiving:
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_0)).setVisibility(View.VISIBLE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_1)).setVisibility(View.VISIBLE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_2)).setVisibility(View.VISIBLE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_3)).setVisibility(View.VISIBLE);
                ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_4)).setVisibility(View.GONE);
                return;
            case verifying:
                break;
            case reversing:
                break;
            default:
                return;
        }
        ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_0)).setVisibility(View.VISIBLE);
        ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_1)).setVisibility(View.VISIBLE);
        ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_2)).setVisibility(View.VISIBLE);
        ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_3)).setVisibility(View.VISIBLE);
        ((LinearLayout) fragment.progressDialog.findViewById(R.id.progress_4)).setVisibility(View.VISIBLE);
    }

    /**
     * Always hides the shared progress indicator; only loading false then shows the connect-device
     * alert through setField.
     */
    @Override
    public final void setLoading(boolean loading) {
        String label;
        String message;
        PaymentUtils.hideProgress();
        if (!loading) {
            label = this.j().getString(R.string.header_connect_device);
            message = this.j().getString(R.string.alert_connect_msg);
            this.setField(label, message);
        }
    }

    @Override
    public final void onCancel() {
        this.uiHandler.post(this.readerInitFailedRunnable);
    }

    /**
     * Bands: exactly 100 is full, 61 to 99 high, 31 to 60 mid and 11 to 30 low; anything else, 0
     * to 10, negatives or above 100, is critical. Example: 60 fails step > 60, passes the 31 to 60
     * test and posts the mid runnable. The level is stored before posting so the runnable can read
     * it.
     */
    @Override
    public final void setBatteryLevel(int step) {
        this.batteryLevel = step;
        if (step == 100) {
            this.uiHandler.post(this.batteryFullRunnable);
        } else if (step < 100 && step > 60) {
            this.uiHandler.post(this.batteryHighRunnable);
        } else if (step < 61 && step > 30) {
            this.uiHandler.post(this.batteryMidRunnable);
        } else if (step < 31 && step > 10) {
            this.uiHandler.post(this.batteryLowRunnable);
        } else {
            this.uiHandler.post(this.batteryCriticalRunnable);
        }
    }

    /**
     * Ignored when i() returns null or is finishing. true shows continue and may start a version
     * check; false posts the reader-not-detected state.
     */
    @Override
    public final void setButtonsEnabled(boolean enabled, boolean verifyVersion) {
        if (this.i() != null && !this.i().isFinishing()) {
            if (enabled) {
                this.uiHandler.post(this.createRtuCheckRunnable(verifyVersion));
            } else {
                this.uiHandler.post(this.readerNotDetectedRunnable);
            }
        }
    }

    /**
     * redeemData is stored before the dialog so its OK listener, cancelListener, hands this map to
     * payInFull.
     */
    @Override
    public final void showTransaction(HashMap<String, String> data, String msg) {
        this.redeemData = data;
        PaymentUtils.showSingleButtonDialog(this.i(), msg, this.cancelListener, "OK");
    }

    /**
     * Stores data, parses loyalty_json and offers either pay-full alone or a choice of pay-full
     * and redeem. A JSONException, such as a missing redeemableAmount or ratio key, drops to the
     * single pay-full dialog; other exceptions, such as a ratio with no ':' or a non-numeric
     * amount, are not caught here.
     */
    @Override
    public final void showSummary(HashMap<String, String> data) {
        this.redeemData = data;
        try {
            this.loyaltyJson = new JSONObject(data.get("loyalty_json"));
            String messageString;
            String symbol = PaymentUtils.currencySymbol(this.settings.currencyCode);
            // redeemableAmount is parsed as a double and formatted with "#.00" before
            // formatAmount, so "25" becomes "25.00" on the way in.
            String amountStr = PaymentUtils.formatAmount(this.amountFormat.format(Double.valueOf(this.loyaltyJson.getString("redeemableAmount"))), this.settings.currencyCode);
            // With a ratio like "1:5" the amount is divided by the part after the colon and
            // rebuilt with Double's toString: an amount string of "25.00" gives "5.0", losing the
            // two-decimal form.
            if (!this.loyaltyJson.getString("ratio").isEmpty()) {
                String out = this.loyaltyJson.getString("ratio");
                String in = out.split(":")[1];
                amountStr = "" + Double.valueOf(amountStr) / Double.valueOf(in);
            }
            if (this.settings.fgsFlagFour) {
                amountStr = symbol + " " + amountStr;
            }
            // Only the exact string "0" counts as nothing to redeem; "0.00" still offers the
            // redeem choice.
            if (this.loyaltyJson == null || this.loyaltyJson.getString("redeemableAmount") == null || this.loyaltyJson.getString("redeemableAmount").equals("0")) {
                messageString = this.j().getString(R.string.redeem_full_card_payment_dialog_msg_695);
                PaymentUtils.showSingleButtonDialog(this.i(), messageString, this.cancelListener, this.j().getString(R.string.pay_full_btn));
            } else {
                messageString = this.j().getString(R.string.pay_full_content, new Object[]{amountStr});
                PaymentUtils.showAlertDialogWithCancel(this.i(), this.j().getString(R.string.pay_full), messageString, this.payFullListener, this.redeemListener, this.j().getString(R.string.pay_full_btn), this.j().getString(R.string.redeem_label));
            }
        } catch (JSONException ex) {
            // The fallback is the same single pay-full dialog as a zero redeemable amount, so a
            // parse failure never offers redeem.
            ex.printStackTrace();
            PaymentUtils.showSingleButtonDialog(this.i(), this.j().getString(R.string.redeem_full_card_payment_dialog_msg_695), this.cancelListener, this.j().getString(R.string.pay_full_btn));
        }
    }

    /**
     * Opens SignatureBeforeReceipt with the result extras; the signature_dialog_intent case
     * forwards the returned signature to the controller.
     */
    @Override
    public final void showFields(HashMap<String, String> data) {
        Intent intent = this.buildReceiptIntent(data, SignatureBeforeReceipt.class);
        this.a(intent, AppConstants.DialogIntent.signature_dialog_intent.ordinal());
    }

    /**
     * A single entry is chosen at once as index 0 with no dialog. Otherwise the names are copied
     * into an array for setItems and the dialog is shown on the UI thread; the tapped index goes
     * to onAidSelected. An empty list also reaches the dialog, with no items.
     */
    @Override
    public final void showMerchantList(ArrayList<String> merchants) {
        if (merchants.size() == 1) {
            this.controller.onAidSelected(0);
            return;
        }
        final String[] items = new String[merchants.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) merchants.get(i);
        }
        this.i().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentFragment.this.i());
                builder.setCustomTitle(PaymentFragment.this.i().getLayoutInflater().inflate(R.layout.alert_dialog_title, null));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        PaymentFragment.this.controller.onAidSelected(which);
                    }
                });
                builder.create().show();
            }
        });
    }

    @Override
    public final void showMessage(String message) {
        this.uiHandler.post(this.createMessageDialogRunnable(message));
    }

    @Override
    public final void showProgress(TransactionInterfaceListener.TRANXPROGRESS progress) {
        this.uiHandler.post(this.createProgressRunnable(progress));
    }

    /**
     * Runs only once cancelButton exists, which is set together with progressDialog. It hides all
     * five step rows and shows cancel again, whether or not the dialog is showing.
     */
    @Override
    public final void resetProgressSteps() {
        this.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (PaymentFragment.this.cancelButton != null) {
                    PaymentFragment.this.cancelButton.setVisibility(View.VISIBLE);
                    ((LinearLayout) PaymentFragment.this.progressDialog.findViewById(R.id.progress_0)).setVisibility(View.GONE);
                    ((LinearLayout) PaymentFragment.this.progressDialog.findViewById(R.id.progress_1)).setVisibility(View.GONE);
                    ((LinearLayout) PaymentFragment.this.progressDialog.findViewById(R.id.progress_2)).setVisibility(View.GONE);
                    ((LinearLayout) PaymentFragment.this.progressDialog.findViewById(R.id.progress_3)).setVisibility(View.GONE);
                    ((LinearLayout) PaymentFragment.this.progressDialog.findViewById(R.id.progress_4)).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Dismisses the pending and progress dialogs when present, the account dialog only when
     * showing, and the shared indicator. The references are kept, so the next showMessage finds a
     * progressDialog that is not showing and builds a new one.
     */
    @Override
    public final void clear() {
        this.i().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (PaymentFragment.this.pendingDialog != null) {
                    PaymentFragment.this.pendingDialog.dismiss();
                }
                if (PaymentFragment.this.progressDialog != null) {
                    PaymentFragment.this.progressDialog.dismiss();
                }
                if (PaymentFragment.this.accountDialog != null && PaymentFragment.this.accountDialog.isShowing()) {
                PaymentFragment.this.accountDialog.dismiss();
                }
                PaymentUtils.hideProgress();
            }
        });
    }

    @Override
    public final void showDialog(final String title, final String message, final DialogInterface.OnClickListener posListener, final DialogInterface.OnClickListener negListener, final String posCaption, final String negCaption) {
        this.i().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                PaymentUtils.showAlertDialogWithCancel(PaymentFragment.this.i(), title, message, posListener, negListener, posCaption, negCaption);
            }
        });
    }

    /**
     * Posts through uiHandler, so the alert queues behind dialog updates already posted there.
     */
    @Override
    public final void showResult(String status, String result) {
        this.uiHandler.post(new AlertRunnable(this, status, result));
    }

    /**
     * Lists option keys in insertion order in a non-cancellable dialog. A tap dismisses it, stores
     * that key's value as controller.bankAccountType and only then resumes the reader. The dialog
     * is kept in accountDialog so clear can dismiss it.
     */
    @Override
    public final void showDetails(final LinkedHashMap<String, String> options) {
        this.i().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PaymentFragment.this.i());
                View accountSelectionView = PaymentFragment.this.i().getLayoutInflater().inflate(R.layout.account_selection, null);
                ListView accountList = (ListView) accountSelectionView.findViewById(R.id.account_list);
                final List<String> keyList = new ArrayList(options.keySet());
                accountList.setAdapter(new ArrayAdapter(PaymentFragment.this.i(), android.R.layout.simple_list_item_1, new ArrayList(keyList)));
                dialogBuilder.setView(accountSelectionView);
                dialogBuilder.setTitle(PaymentFragment.this.j().getString(R.string.header_account_selection));
                dialogBuilder.setMessage(PaymentFragment.this.j().getString(R.string.alert_account_selection));
                final AlertDialog createdDialog = dialogBuilder.create();
                createdDialog.setCancelable(false);
                accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        createdDialog.dismiss();
                        PaymentFragment.this.controller.bankAccountType = (String) options.get(keyList.get(position));
                        PaymentFragment.this.controller.readerManager.resumeTransaction();
                    }
                });
                PaymentFragment.this.accountDialog = createdDialog;
                PaymentFragment.this.accountDialog.show();
            }
        });
    }

    /**
     * The four reference getters return the raw field text without trimming.
     */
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
    public final String getStaffPin() {
        return this.staffPin;
    }

    @Override
    public final History getHistory() {
        return this.history;
    }

    /**
     * Shows an alert with title and body on the UI thread; no field is changed. submitTransaction
     * and setLoading use it for errors.
     */
    @Override
    public final void setField(final String title, final String body) {
        this.i().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                PaymentUtils.showAlert(PaymentFragment.this.i(), title, body);
            }
        });
    }

    /**
     * Same alert as setField, with text as the title and label as the message.
     */
    @Override
    public final void setLabel(final String text, final String label) {
        this.i().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                PaymentUtils.showAlert(PaymentFragment.this.i(), text, label);
            }
        });
    }

    /**
     * Empty hook called from view creation after every view lookup and before the continue button
     * is hidden and the focus and button listeners are attached.
     */
    protected void onViewReady(View rootView) {
    }

    /**
     * Empty hook; refreshRunnable calls it with false.
     */
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * Only type 1 shows the reader update dialog; status, details, version and isScheduled are
     * ignored. The later caption gets a null listener and the update caption gets
     * rtuUpdateListener.
     */
    @Override
    public void onReceiveTerminalStatus(int type, RemoteTCListener.UPDATE_TYPE status, String statusDetails, String remoteVersion, boolean isScheduled) {
        String header;
        String message;
        if (type == 1) {
            header = this.j().getString(R.string.header_reader_update);
            message = this.j().getString(R.string.alert_reader_update);
            this.showDialog(header, message, null,this.rtuUpdateListener, this.j().getString(R.string.update_available_later_button), this.j().getString(R.string.update_available_alert_button));
        }
    }

    /**
     * Shows the message that getSslErrorMessage gives for responseCode, with an empty title,
     * directly rather than through uiHandler.
     */
    @Override
    public void onReceiveVerifyServerResponse(int responseCode) {
        String message;
        message = PaymentUtils.getSslErrorMessage(this.i(), responseCode);
        PaymentUtils.showAlert(this.i(), "", message);
    }

    /**
     * Posts the repeat-request dialog; yes resends the saved transaction and no starts the auto
     * reversal.
     */
    @Override
    public final void dismissDialog() {
        this.uiHandler.post(new RepeatRequestRunnable(this));
    }

    /**
     * The four Staffpinform launchers differ only by extras and request code: screen_type 0 here
     * and 1 for login, both with merchant_list_intent; screen_type 2 for staff login and the PIN
     * prompt, each with its own code. Each sends command.
     */
    public final void openMerchantList() {
        Intent intent = new Intent(this.i(), Staffpinform.class);
        intent.putExtra("screen_type", 0);
        intent.putExtra("command", this.command);
        this.a(intent, AppConstants.DialogIntent.merchant_list_intent.ordinal());
    }

    protected final void openStaffLogin() {
        Intent intent = new Intent(this.i(), Staffpinform.class);
        intent.putExtra("screen_type", 2);
        intent.putExtra("login", true);
        intent.putExtra("command", this.command);
        this.a(intent, AppConstants.DialogIntent.staff_login.ordinal());
    }

    /**
     * Unlike the other launchers it also sends the currency code and the raw amount; the
     * pin_dialog_intent case routes its result.
     */
    protected final void openPinPrompt() {
        Intent intent = new Intent(this.i(), Staffpinform.class);
        intent.putExtra("screen_type", 2);
        intent.putExtra("command", this.command);
        intent.putExtra("currency", this.settings.currencyCode);
        intent.putExtra("amount", this.amount);
        this.a(intent, AppConstants.DialogIntent.pin_dialog_intent.ordinal());
    }

    /**
     * The stored staff index is sent as a string under "user" along with login=true.
     */
    protected final void openMerchantListForLogin() {
        Intent intent = new Intent(this.i(), Staffpinform.class);
        intent.putExtra("user", String.valueOf(MerchantPreferences.getStaffIndex()));
        intent.putExtra("login", true);
        intent.putExtra("command", this.command);
        intent.putExtra("screen_type", 1);
        this.a(intent, AppConstants.DialogIntent.merchant_list_intent.ordinal());
    }

    @Override
    public String getMerchantPartnerKey() {
        return PaymentUtils.formatMerchantId(MerchantPreferences.getMerchantName());
    }

    /**
     * Returns calculateTotal of amount, tip and cashbackAmount. submitTransaction checks this value
     * against the limit.
     */
    @Override
    public String getTotalAmount() {
        return PaymentUtils.sumAmounts(this.amount, this.tip, this.cashbackAmount);
    }

    /**
     * "" unless cashbackEnabled. When it is set, cashbackAmount is converted, or "0" when cashbackAmount is
     * empty.
     */
    @Override
    public final String getCashbackAmount() {
        if (this.cashbackEnabled) {
            if (!TextUtils.isEmpty(this.cashbackAmount)) {
                return PaymentUtils.normalizeAmount(this.cashbackAmount).toString();
            }
            return PaymentUtils.normalizeAmount("0");
        }
        return "";
    }

    /**
     * Reloads settings before building, then passes data, the target class, command and the
     * merchant name to PaymentUtils.buildResultIntent.
     */
    protected Intent buildReceiptIntent(HashMap<String, String> data, Class activityClass) {
        this.settings = new MerchantPreferences(this.i());
        return PaymentUtils.buildResultIntent(this.i(), data, activityClass, this.command, MerchantPreferences.getMerchantName());
    }

    /**
     * Uses result_dialog_intent, which the result switch has no case for, so coming back from the
     * receipt changes nothing here.
     */
    @Override
    public void showReceipt(HashMap<String, String> data) {
        Intent intent = this.buildReceiptIntent(data, PaymentReceiptA.class);
        this.a(intent, AppConstants.DialogIntent.result_dialog_intent.ordinal());
    }

    /**
     * tip is "" until a tips result stores one, and normalizeAmount converts whatever is stored.
     */
    @Override
    public String getTipAmount() {
        return PaymentUtils.normalizeAmount(this.tip);
    }

    /**
     * Constant: no cash advance is entered on this screen, so it reports the normalized form of
     * "0".
     */
    @Override
    public String getCashAdvanceAmount() {
        return PaymentUtils.normalizeAmount("0");
    }

    @Override
    public final boolean isCashbackEnabled() {
        return this.cashbackEnabled;
    }

    /**
     * Needs settings loaded; the scan button is visible only when isBarcodeAvailable is true.
     */
    protected final void setupBarcodeButton() {
        this.barcodeScanButton.setOnClickListener(this.barcodeListener);
        this.barcodeScanButton.setVisibility(this.settings.isBarcodeAvailable() ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the soft keyboard for the field's window token; "input_method" is the
     * INPUT_METHOD_SERVICE name.
     */
    private static void hideKeyboard(PaymentFragment fragment, EditText editText) {
        ((InputMethodManager) fragment.i().getSystemService("input_method")).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
