/*
 * Collects a payment amount on an on-screen keypad, along with up to four reference fields
 * configured in the merchant preferences, and hands the transaction to the shared
 * TransactionController. onCreate binds the views and then calls initTransaction, which loads the
 * preferences, registers this activity as the controller's UI handler, copies any History passed
 * in the intent and builds the reference fields. The continue button checks activation, the amount
 * and the required fields, then opens the staff PIN form; a successful PIN result starts the
 * transaction. While the transaction runs, the controller calls back through the PaymentView,
 * ProgressView and RemoteTCListener methods here. Most of these post their work to a handler
 * created on the main thread, so progress, battery and dialog updates reach the views in the order
 * they were posted. The digit string amountEntered is the state the keypad, the display and
 * getTotalAmount all share.
 */
package com.lanmenex.swiffpay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.contract.PaymentView;
import com.lanmenex.swiffpay.contract.ProgressView;
import com.lanmenex.swiffpay.reader.TransactionController;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.History;
import com.velsafen.sdk.ReaderMiura;
import com.velsafen.sdk.RemoteTCListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.TransactionInterfaceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One instance is registered with the controller in initTransaction as both the payment view and
 * the progress view, so every reader callback in the lower half of the class arrives here.
 */
public class PaymentActivity extends AppCompatActivity implements PaymentView, ProgressView, RemoteTCListener {

    protected TextView totalAmountText, currencyText;
    protected Button oneButton, twoButton, threeButton, fourButton, fiveButton, sixButton, sevenButton;
    protected Button eightButton, nineButton, zeroButton, doubleZeroButton;
    protected Button noReaderButton;
    protected Button continueButton;
    protected LinearLayout backButton;

    /**
     * Holds only the digits typed so far, with no separators. An empty string means no amount.
     * verifyCounter caps it at maxAmountLength characters, and it is read by updateAmountDisplay,
     * payClickListener and getTotalAmount.
     */
    protected String amountEntered;
    /**
     * Holds the last level passed to setBatteryLevel. The battery runnables read it when they run,
     * not when they are posted.
     */
    protected int batteryLevel;
    /**
     * Set only from the "History" intent extra, and stays null otherwise. getTipAmount, getHistory
     * and buildReceiptIntent read it.
     */
    protected History history;
    /**
     * Empty unless changed elsewhere. It is passed unchanged to the PIN form, to startTransaction
     * and to the receipt intent.
     */
    protected String command;
    /**
     * Defaults to "0" and is replaced by history.user when a History is supplied. It is forwarded
     * to the PIN form.
     */
    protected String user;
    /**
     * Null until the PIN form returns RESULT_OK. The controller reads it back through getStaffPin.
     */
    protected String staffPin;
    /**
     * Created once in initTransaction on the UI thread. Runnables posted to it by reader callbacks
     * therefore run on the main thread, one at a time, in posting order.
     */
    protected Handler handler;
    protected TransactionController readerController;
    protected MerchantPreferences settings;

    protected LinearLayout batteryStatusBg;
    protected TextView batteryMessageText, batteryPercentText;
    protected ImageView batteryLogo;
    /**
     * Holds the most recent five-second timer that hides the battery bar.
     * readerNotDetectedRunnable cancels it so the bar does not slide in again after being hidden.
     */
    protected CountDownTimer countDownTimer;
    protected Animation slideDownAnimation;

    /**
     * Built lazily by createMessageRunnable on the first showMessage, so it is null before that.
     * It is dismissed, but not cleared, by dismissDialogRunnable.
     */
    protected Dialog messageDialog;
    /**
     * Bound from messageDialog when that dialog is built, so both stay null until the first
     * message. resetProgressSteps relies on this to know the dialog exists.
     */
    protected Button cancelButton, contactlessButton;
    /**
     * Starts at 12 and is overwritten from MerchantPreferences in initTransaction.
     */
    protected int maxAmountLength;

    /**
     * Each group of four has one entry per reference slot, and slot n is driven by the settings
     * fields refnEnable, refnName and refnValue.
     */
    protected TextView ref1LabelText, ref2LabelText, ref3LabelText, ref4LabelText;
    protected EditText ref1Input, ref2Input, ref3Input, ref4Input;
    protected LinearLayout ref1Section, ref2Section, ref3Section, ref4Section;

    /**
     * Fills the defaults before onCreate, so the amount starts empty and the keypad and getters
     * never see a null string.
     */
    public PaymentActivity() {
        this.command = "";
        this.user = "0";
        this.amountEntered = "";
        this.maxAmountLength = 12;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardview);


        continueButton = (Button) findViewById(R.id.reader_continue);
        noReaderButton = (Button) findViewById(R.id.reader_none);

        totalAmountText = (TextView) findViewById(R.id.total_amount);
        currencyText = (TextView) findViewById(R.id.currency);

        ref1Input = (EditText) findViewById(R.id.ref_1);
        ref2Input = (EditText) findViewById(R.id.ref_2);
        ref3Input = (EditText) findViewById(R.id.ref_3);
        ref4Input = (EditText) findViewById(R.id.ref_4);

        ref1LabelText = (TextView) findViewById(R.id.ref1_label);
        ref2LabelText = (TextView) findViewById(R.id.ref2_label);
        ref3LabelText = (TextView) findViewById(R.id.ref3_label);
        ref4LabelText = (TextView) findViewById(R.id.ref4_label);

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
        backButton = (LinearLayout) findViewById(R.id.btn_back);

        // All eleven digit keys and the back key share one listener, which tells them apart by
        // view id.
        oneButton.setOnClickListener(numberKeyListener);
        twoButton.setOnClickListener(numberKeyListener);
        threeButton.setOnClickListener(numberKeyListener);
        fourButton.setOnClickListener(numberKeyListener);
        fiveButton.setOnClickListener(numberKeyListener);
        sixButton.setOnClickListener(numberKeyListener);
        sevenButton.setOnClickListener(numberKeyListener);
        eightButton.setOnClickListener(numberKeyListener);
        nineButton.setOnClickListener(numberKeyListener);
        zeroButton.setOnClickListener(numberKeyListener);
        doubleZeroButton.setOnClickListener(numberKeyListener);
        backButton.setOnClickListener(numberKeyListener);
        // Must come after the digit buttons are bound, because it sets their text size directly.
        applyOrientation(getResources().getConfiguration().orientation);

        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slidebardown);
        batteryStatusBg = (LinearLayout) findViewById(R.id.reader_status_bg);
        batteryMessageText = (TextView) findViewById(R.id.battery_message);
        batteryLogo = (ImageView) findViewById(R.id.battery_logo);
        batteryPercentText = (TextView) findViewById(R.id.battery_percentage);

        // Starts with the no-reader button showing. The continue button appears only when the
        // controller reports a ready reader through setButtonsEnabled(true).
        setReaderButtonsVisible(false);

        // Tapping the amount takes focus away from the reference inputs. Their focus listeners
        // then restore the hints and hide the soft keyboard.
        totalAmountText.setOnClickListener(clearFocusListener);
        continueButton.setOnClickListener(payClickListener);
        noReaderButton.setOnClickListener(cancelCardListener);

        // Runs last because it writes to currencyText, continueButton and the reference views
        // bound above.
        initTransaction();
    }


    /**
     * Order matters here. settings must exist before loadHistory reads settings.currencyCode. The
     * handler must exist before any controller callback posts to it, and setUiHandlers is what
     * makes those callbacks start.
     */
    protected void initTransaction() {
        settings = new MerchantPreferences(this);

        // With fgsFlagFour set, the currency label starts hidden. updateAmountDisplay and
        // loadHistory may show it again, depending on the symbol length.
        if (settings.fgsFlagFour){
            currencyText.setVisibility(View.GONE);
        }else {
            currencyText.setText(settings.currencyCode);
            currencyText.setVisibility(View.VISIBLE);
        }

        maxAmountLength = MerchantPreferences.getMaxAmountLength();
        // The continue button's label comes from the confirm_refund string resource.
        this.continueButton.setText(getResources().getString(R.string.confirm_refund));

        // Creates the handler only once, so calling initTransaction again keeps the same handler
        // and any runnables already queued on it.
        if (handler == null)
            handler = new Handler();

        readerController = TransactionController.getInstance();
        // Registers this activity for both UI roles in one call. From here on, the singleton's
        // callbacks (showMessage, setBatteryLevel, showReceipt and others) target this instance.
        readerController.setUiHandlers(this, this);

        loadHistory();

        setupReferenceFields();
    }

    /**
     * Both landscape and portrait give 40sp. Only another orientation value, such as
     * ORIENTATION_UNDEFINED, gives 80sp. Example: a rotation to landscape still sets 40.
     */
    private void applyOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE
                || orientation == Configuration.ORIENTATION_PORTRAIT) {
            setButtonTextSize(40);
        } else {
            setButtonTextSize(80);
        }
    }

    /**
     * Covers the eleven digit and double-zero buttons in scaled pixels. The back key is a
     * LinearLayout and is not resized.
     */
    private void setButtonTextSize(int textSize) {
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
     * Reads the preferences again, then applies the same rule to each of the four slots. An enable
     * value of "1" means optional, "2" means required, and any other value hides the slot. It ends
     * by clearing all four inputs, so calling it again discards typed references.
     */
    protected void setupReferenceFields() {
        settings = new MerchantPreferences(this);

        // While the input has focus, its hint is cleared. On focus loss, the optional or required
        // hint is restored and the keyboard is hidden. For an enable value other than "1" or "2",
        // the hint is left as is, but the keyboard is still hidden.
        ref1Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ref1Input.setHint("");
                } else {
                    // The settings field read here is the one assigned at the top of
                    // setupReferenceFields, so the listener sees whatever preferences were loaded
                    // last.
                    if (settings.ref1Enable.equals("1")) {
                        ref1Input.setHint(getResources().getString(R.string.optional));
                    } else if (settings.ref1Enable.equals("2")) {
                        ref1Input.setHint(getResources().getString(R.string.required));
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ref1Input.getWindowToken(), 0);

                }
            }
        });

        ref2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ref2Input.setHint("");
                } else {
                    if (settings.ref2Enable.equals("1")) {
                        ref2Input.setHint(getResources().getString(R.string.optional));
                    } else if (settings.ref2Enable.equals("2")) {
                        ref2Input.setHint(getResources().getString(R.string.required));
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ref2Input.getWindowToken(), 0);
                }
            }
        });

        ref3Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ref3Input.setHint("");
                } else {
                    if (settings.ref3Enable.equals("1")) {
                        ref3Input.setHint(getResources().getString(R.string.optional));
                    } else if (settings.ref3Enable.equals("2")) {
                        ref3Input.setHint(getResources().getString(R.string.required));
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ref3Input.getWindowToken(), 0);

                }
            }
        });

        ref4Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ref4Input.setHint("");
                } else {
                    if (settings.ref4Enable.equals("1")) {
                        ref4Input.setHint(getResources().getString(R.string.optional));
                    } else if (settings.ref4Enable.equals("2")) {
                        ref4Input.setHint(getResources().getString(R.string.required));
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ref4Input.getWindowToken(), 0);
                }
            }
        });

        // Shows the slot only for "1" or "2" and labels it with ref1Name. The hint set from
        // ref1Value is replaced right after by the optional or required text, so that text is what
        // is displayed.
        if (settings.ref1Enable.equals("1") || settings.ref1Enable.equals("2")) {
            ref1Section.setVisibility(View.VISIBLE);
            ref1LabelText.setText(settings.ref1Name);
            ref1Input.setHint(settings.ref1Value);

            if (settings.ref1Enable.equals("1")) {
                ref1Input.setHint(getResources().getString(R.string.optional));
            } else if (settings.ref1Enable.equals("2")) {
                ref1Input.setHint(getResources().getString(R.string.required));
            }
        } else {
            ref1Section.setVisibility(View.GONE);
        }


        // Same rule as slot 1, applied to the ref2 settings.
        if (settings.ref2Enable.equals("1") || settings.ref2Enable.equals("2")) {
            ref2Section.setVisibility(View.VISIBLE);
            ref2LabelText.setText(settings.ref2Name);
            ref2Input.setHint(settings.ref2Value);

            if (settings.ref2Enable.equals("1")) {
                ref2Input.setHint(getResources().getString(R.string.optional));
            } else if (settings.ref2Enable.equals("2")) {
                ref2Input.setHint(getResources().getString(R.string.required));
            }
        } else {
            ref2Section.setVisibility(View.GONE);
        }

        // Same rule as slot 1, applied to the ref3 settings.
        if (settings.ref3Enable.equals("1") || settings.ref3Enable.equals("2")) {
            ref3Section.setVisibility(View.VISIBLE);
            ref3LabelText.setText(settings.ref3Name);
            ref3Input.setHint(settings.ref3Value);

            if (settings.ref3Enable.equals("1")) {
                ref3Input.setHint(getResources().getString(R.string.optional));
            } else if (settings.ref3Enable.equals("2")) {
                ref3Input.setHint(getResources().getString(R.string.required));
            }
        } else {
            ref3Section.setVisibility(View.GONE);
        }

        // Same rule as slot 1, applied to the ref4 settings.
        if (settings.ref4Enable.equals("1") || settings.ref4Enable.equals("2")) {
            ref4Section.setVisibility(View.VISIBLE);
            ref4LabelText.setText(settings.ref4Name);
            ref4Input.setHint(settings.ref4Value);

            if (settings.ref4Enable.equals("1")) {
                ref4Input.setHint(getResources().getString(R.string.optional));
            } else if (settings.ref4Enable.equals("2")) {
                ref4Input.setHint(getResources().getString(R.string.required));
            }
        } else {
            ref4Section.setVisibility(View.GONE);
        }

        // Clears the inputs after visibility and hints are set, so an earlier entry never carries
        // over into a new setup.
        ref1Input.setText("");
        ref2Input.setText("");
        ref3Input.setText("");
        ref4Input.setText("");

    }


    /**
     * Each digit key passes its digit string to verifyCounter. The double-zero key passes "00",
     * which is appended as a unit or rejected as a unit.
     */
    private View.OnClickListener numberKeyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_one:
                    verifyCounter("1");
                    break;
                case R.id.btn_two:
                    verifyCounter("2");
                    break;
                case R.id.btn_three:
                    verifyCounter("3");
                    break;
                case R.id.btn_four:
                    verifyCounter("4");
                    break;
                case R.id.btn_five:
                    verifyCounter("5");
                    break;
                case R.id.btn_six:
                    verifyCounter("6");
                    break;
                case R.id.btn_seven:
                    verifyCounter("7");
                    break;
                case R.id.btn_eight:
                    verifyCounter("8");
                    break;
                case R.id.btn_nine:
                    verifyCounter("9");
                    break;
                case R.id.btn_doublezero:
                    verifyCounter("00");
                    break;
                case R.id.btn_zero:
                    verifyCounter("0");
                    break;
                // Back removes the last digit, so "1205" becomes "120". On an empty amount it does
                // nothing and leaves the display unchanged.
                case R.id.btn_back:
                    if (!TextUtils.isEmpty(amountEntered)) {
                        amountEntered = amountEntered.substring(0, amountEntered.length() - 1);
                        updateAmountDisplay();
                        break;
                    }
                    break;
            }

        }
    };

    /**
     * Drops "0" and "00" while the amount is empty, so a typed amount never starts with zero.
     * Otherwise it appends only when the whole string still fits. With max 12, "1234567890" plus
     * "00" reaches exactly 12 and is accepted, but an 11-digit amount plus "00" (13) is rejected,
     * and no single "0" is kept.
     */
    private void verifyCounter(String str) {
        if ((str.equals("0") || (str.equals("00"))) && (amountEntered.length() == 0)) {
            // leading zeros are ignored
        } else {
            if (amountEntered.length() + str.length() <= maxAmountLength) {
                amountEntered += str;
                updateAmountDisplay();
            }
        }

    }

    /**
     * Chooses the currency layout. With fgsFlagFour off, the code goes in the label and the number
     * is formatted alone. With it on, a symbol whose length is 3 goes in the label like a code,
     * and any other symbol is prefixed to the number with the label hidden. An empty amount is
     * shown as a formatted "0".
     */
    public final void updateAmountDisplay() {

        final String currencySymbol = PaymentUtils.currencySymbol(settings.currencyCode);

        if (amountEntered.equals("")) {

            if (settings.fgsFlagFour) {
                // Example: with fgsFlagFour set and a one-character symbol from currencySymbol,
                // the display becomes that symbol, a space, then formatAmount("0"), with the label
                // gone.
                if (currencySymbol.length() == 3) {
                    currencyText.setVisibility(View.VISIBLE);
                    currencyText.setText(settings.currencyCode);

                    totalAmountText.setText(PaymentUtils.formatAmount("0", settings.currencyCode));

                } else {
                    currencyText.setVisibility(View.GONE);
                    totalAmountText.setText(currencySymbol + " " + PaymentUtils.formatAmount("0", settings.currencyCode));

                }

            } else {
                currencyText.setVisibility(View.VISIBLE);
                currencyText.setText(settings.currencyCode);

                totalAmountText.setText(PaymentUtils.formatAmount("0", settings.currencyCode));

            }

        } else {
            // The non-empty case merges both fgsFlagFour branches: the symbol is prefixed only
            // when the flag is on and the symbol length is not 3.
            if (settings.fgsFlagFour && currencySymbol.length() != 3) {
                currencyText.setVisibility(View.GONE);
                totalAmountText.setText(currencySymbol + " " + PaymentUtils.formatAmount(amountEntered, settings.currencyCode));

            } else {

                currencyText.setVisibility(View.VISIBLE);
                currencyText.setText(settings.currencyCode);

                totalAmountText.setText(PaymentUtils.formatAmount(amountEntered, settings.currencyCode));

            }
        }
    }

    /**
     * Clearing focus fires each input's focus listener, which restores the hint and hides the soft
     * keyboard.
     */
    private View.OnClickListener clearFocusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ref1Input.clearFocus();
            ref2Input.clearFocus();
            ref3Input.clearFocus();
            ref4Input.clearFocus();

        }
    };

    /**
     * Nothing happens at all if the SDK reports the terminal as not activated. Otherwise the
     * checks run in order, and each failure shows an alert and stops: first an empty amount, then
     * a blank required reference. Only then is the PIN form opened.
     */
    private View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (VelsafenInterface.getInstance().isActivated(PaymentActivity.this)) {
                if (amountEntered.equals("")) {
                    PaymentUtils.showAlert(PaymentActivity.this, getResources().getString(R.string.header_enter_amount),
                            getResources().getString(R.string.alert_amount_msg));
                    return;
                }
                if (!validateRequiredFields()) {
                    PaymentUtils.showAlert(PaymentActivity.this, getResources().getString(R.string.error),
                            getResources().getString(R.string.error_ref_required_field));
                    return;
                }
                Intent intent = new Intent(PaymentActivity.this, Staffpinform.class);
                intent.putExtra("command", command);
                intent.putExtra("user", user);
                // The request code is the ordinal of DialogIntent, and onActivityResult maps it
                // back with values()[requestCode], so the enum's order must stay in step with both
                // sides.
                startActivityForResult(intent, AppConstants.DialogIntent.pin_dialog_intent.ordinal());
            }
        }
    };

    /**
     * Copies an optional History from the intent into the amount, the user and the display. If the
     * extra is absent, history keeps its earlier value and nothing on screen changes.
     */
    protected final void loadHistory() {
        if (getIntent().getParcelableExtra("History") != null) {
            history = getIntent().getParcelableExtra("History");
        }

        // settings must already be loaded, because it is read below. initTransaction creates it
        // before calling here.
        if (history != null) {
            // Strips separators and spaces, so "1,234.50" becomes "123450". That string then
            // behaves like keypad input for backspace, verifyCounter and getTotalAmount.
            amountEntered = this.history.amount.replace(",", "").replace(".", "").replace(" ", "").replace("'", "");
            user = history.user;

            String amtAltCashierID = history.amount;
            // The symbol and the fgsFlagFour choice come from the merchant's currency, while the
            // label and formatting use the history's currency_code. The two can differ.
            final String currencySymbol = PaymentUtils.currencySymbol(settings.currencyCode);
            if (settings.fgsFlagFour && currencySymbol.length() != 3) {
                currencyText.setVisibility(View.GONE);
                totalAmountText.setText(currencySymbol + " " + PaymentUtils.formatAmount(amtAltCashierID, history.currency_code));

            } else {
                currencyText.setVisibility(View.VISIBLE);
                currencyText.setText(history.currency_code);
                totalAmountText.setText(PaymentUtils.formatAmount(amtAltCashierID, history.currency_code));

            }
        }

    }

    /**
     * Exactly one of the two buttons is visible afterwards. true shows continue and hides
     * no-reader, and false does the reverse.
     */
    protected final void setReaderButtonsVisible(boolean animateToRight) {
        if (animateToRight) {
            this.continueButton.setVisibility(View.VISIBLE);
            this.noReaderButton.setVisibility(View.GONE);
        } else {
            this.continueButton.setVisibility(View.GONE);
            this.noReaderButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The returned runnable always shows the continue button. When show is true, it also starts an
     * RTU version check, but only for Miura and ST100 readers, both taken from readerManager.
     */
    public final synchronized Runnable createRtuVersionCheck(final boolean show) {
        // The synchronized modifier only covers building this Runnable. run() executes later on
        // whichever thread the Runnable is posted to, here the main-thread handler.
        return new Runnable() {
            public void run() {
                PaymentActivity.this.setReaderButtonsVisible(true);

                if (show && TransactionController.getInstance().deviceType == AppConstants.ReaderType.miura) {
                    VelsafenInterface.getInstance().checkRTUVersion(PaymentActivity.this, TransactionController.getInstance().readerManager.miuraReader, PaymentActivity.this);
                } else if (show && TransactionController.getInstance().deviceType == AppConstants.ReaderType.ST100) {
                    VelsafenInterface.getInstance().checkRTUVersion(PaymentActivity.this, TransactionController.getInstance().readerManager.st100Reader, PaymentActivity.this);
                }
            }
        };
    }

    /**
     * Checks only slots that are visible and whose enable value is "2". A hidden slot never blocks
     * payment. Text made only of spaces counts as filled, because the check compares against the
     * empty string.
     */
    protected final boolean validateRequiredFields() {
        if (ref1Section.getVisibility() == View.VISIBLE) {
            if (settings.ref1Enable.equals("2")) {
                if (ref1Input.getText().toString().equals("") || ref1Input.getText().toString() == null) {
                    return false;
                }
            }
        }

        if (ref2Section.getVisibility() == View.VISIBLE) {
            if (settings.ref2Enable.equals("2")) {
                if (ref2Input.getText().toString().equals("") || ref2Input.getText().toString() == null) {
                    return false;
                }
            }
        }

        if (ref3Section.getVisibility() == View.VISIBLE) {
            if (settings.ref3Enable.equals("2")) {
                if (ref3Input.getText().toString().equals("") || ref3Input.getText().toString() == null) {
                    return false;
                }
            }
        }
        if (ref4Section.getVisibility() == View.VISIBLE) {
            if (settings.ref4Enable.equals("2")) {
                if (ref4Input.getText().toString().equals("") || ref4Input.getText().toString() == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Positive action of the reader-update prompt from onReceiveTerminalStatus. It opens the RTU
     * screen, and on return onActivityResult points the controller's uiCallback back at this
     * activity.
     */
    private DialogInterface.OnClickListener rtuDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(PaymentActivity.this, RTUActivity.class);
            startActivityForResult(intent, AppConstants.DialogIntent.rtu_dialog_intent.ordinal());
        }
    };

    private View.OnClickListener cancelCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The loading indicator stays up until the reader answers through setLoading.
            PaymentUtils.showProgress(PaymentActivity.this);
            // Asks the controller to reset the terminal. The controller's later setLoading call
            // hides the progress shown just above.
            readerController.resetTerminal();
        }
    };

    /**
     * Reader callbacks can arrive off the UI thread, so the view change is posted to the handler.
     * The isFinishing check skips posting to an activity that is closing. Passing true shows
     * continue and may start the RTU check. Passing false switches to the reader-not-detected
     * state.
     */
    @Override
    public void setButtonsEnabled(boolean enable, boolean show) {
        if (!isFinishing()) {
            if (enable) {
                handler.post(createRtuVersionCheck(show));
            } else {
                handler.post(readerNotDetectedRunnable);
            }
        }
    }

    /**
     * clear() posts the dialog dismissal behind this runnable on the same handler, so the
     * dismissal runs after the buttons and text change here.
     */
    protected Runnable readerInitFailedRunnable = new Runnable() {
        public void run() {
            PaymentActivity.this.clear();
            PaymentActivity.this.setReaderButtonsVisible(false);
            PaymentActivity.this.noReaderButton.setText(PaymentActivity.this.getResources().getString(R.string.reader_init_failed));
        }
    };

    /**
     * Unlike the init-failed path, this also cancels the pending battery timer and hides the
     * battery bar at once, so no stale level stays on screen without a reader.
     */
    protected Runnable readerNotDetectedRunnable = new Runnable() {
        public void run() {
            PaymentActivity.this.clear();

            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            batteryStatusBg.clearAnimation();
            batteryStatusBg.setVisibility(View.GONE);

            setReaderButtonsVisible(false);
            noReaderButton.setText(getResources().getString(R.string.reader_not_detected));
        }
    };

    @Override
    public final String getMerchantPartnerKey() {
        return null;
    }

    @Override
    public final String getCashbackAmount() {
        return null;
    }

    /**
     * Reads history.tip, so it depends on a History having been passed in the intent.
     */
    @Override
    public final String getTipAmount() {
        return PaymentUtils.normalizeAmount(history.tip);
    }

    @Override
    public final String getRef1() {
        return ref1Input.getText().toString();
    }

    /**
     * Normalizes the raw digits in amountEntered at call time, so backspaces made after the PIN
     * step would still be reflected.
     */
    @Override
    public final String getTotalAmount() {
        return PaymentUtils.normalizeAmount(amountEntered);
    }

    @Override
    public final String getRef2() {
        return ref2Input.getText().toString();
    }

    @Override
    public final String getRef3() {
        return ref3Input.getText().toString();
    }

    @Override
    public final String getCashAdvanceAmount() {
        // Always a normalized "0", so no cash advance is ever sent from this screen.
        return PaymentUtils.normalizeAmount("0");
    }

    @Override
    public final String getRef4() {
        return ref4Input.getText().toString();
    }

    /**
     * Returns the PIN captured in onActivityResult before startTransaction is called, and null if
     * no PIN was entered.
     */
    @Override
    public final String getStaffPin() {
        return staffPin;
    }

    @Override
    public void showReceipt(final HashMap<String, String> response) {
        // The receipt result comes back as result_dialog_intent. There, backToHistory decides
        // whether this activity finishes as well.
        Intent intent = buildReceiptIntent(response, PaymentReceiptA.class);
        startActivityForResult(intent, AppConstants.DialogIntent.result_dialog_intent.ordinal());
    }

    @Override
    public final void showFields(final HashMap<String, String> response) {
        // Opens the signature screen. Its result is routed back to the controller through
        // onSignatureReceived in onActivityResult.
        final Intent intent = buildReceiptIntent(response, SignatureBeforeReceipt.class);
        startActivityForResult(intent, AppConstants.DialogIntent.signature_dialog_intent.ordinal());
    }

    @Override
    public final void showSummary(HashMap<String, String> response) {

    }

    /**
     * A single entry is chosen at once as index 0, with no dialog. Otherwise the entries are
     * copied to an array and shown as a list. The tapped position is passed to onAidSelected, so
     * the list order must match the controller's. An empty list takes the dialog branch with no
     * items.
     */
    @Override
    public final void showMerchantList(ArrayList<String> array) {

        if (array.size() == 1) {
            readerController.onAidSelected(0);

        } else {
            final String[] items = new String[array.size()];

            for (int i = 0; i < items.length; ++i) {
                items[i] = array.get(i);
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);

                    View title = PaymentActivity.this.getLayoutInflater().inflate(R.layout.alert_dialog_title, null);

                    builder.setCustomTitle(title);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            readerController.onAidSelected(which);
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }

    @Override
    public final void resetInputs() {

    }

    /**
     * Maps the level onto five bands. 100 is full, 61 to 99 high, 31 to 60 mid, 11 to 30 low, and
     * everything else is critical, including 10 or below, negatives and values above 100. Example:
     * 60 is mid, and 101 is critical.
     */
    @Override
    public final void setBatteryLevel(int step) {

        this.batteryLevel = step;
        if (step == 100) {
            handler.post(batteryFullRunnable);
        } else if (step < 100 && step > 60) {
            handler.post(batteryHighRunnable);
        } else if (step < 61 && step > 30) {
            handler.post(batteryMidRunnable);
        } else if (step < 31 && step > 10) {
            handler.post(batteryLowRunnable);
        } else {
            handler.post(batteryCriticalRunnable);
        }
    }

    /**
     * Shows a green bar, then after five seconds slides it down and hides it. The one-second ticks
     * do nothing. Each battery runnable builds its own timer and stores it in countDownTimer.
     */
    private Runnable batteryFullRunnable = new Runnable() {
        public void run() {

            batteryStatusBg.setVisibility(View.VISIBLE);
            batteryStatusBg.setBackgroundResource(R.drawable.footer_bg_green);

            batteryMessageText.setText(getResources().getString(R.string.battery_full));

            batteryLogo.setVisibility(View.VISIBLE);
            batteryLogo.setBackgroundResource(R.drawable.battery_full);

            // Always shows 100, not batteryLevel, since only level 100 reaches this runnable.
            batteryPercentText.setText(" " + 100 + "%");


            countDownTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    batteryStatusBg.startAnimation(slideDownAnimation);
                    batteryStatusBg.setVisibility(View.GONE);
                }
            }.start();
        }
    };

    /**
     * The same green bar and timer as the full runnable, but showing the stored level and the high
     * icon.
     */
    private Runnable batteryHighRunnable = new Runnable() {
        public void run() {

            batteryStatusBg.setVisibility(View.VISIBLE);
            batteryStatusBg.setBackgroundResource(R.drawable.footer_bg_green);

            batteryMessageText.setText(getResources().getString(R.string.battery_high));

            batteryLogo.setVisibility(View.VISIBLE);
            batteryLogo.setBackgroundResource(R.drawable.battery_high);

            batteryPercentText.setText(" " + batteryLevel + "%");

            countDownTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    batteryStatusBg.startAnimation(slideDownAnimation);
                    batteryStatusBg.setVisibility(View.GONE);
                }
            }.start();
        }
    };

    /**
     * Uses the high message text and green background. Only the mid icon tells this band apart
     * from the high one.
     */
    private Runnable batteryMidRunnable = new Runnable() {
        public void run() {

            batteryStatusBg.setVisibility(View.VISIBLE);
            batteryStatusBg.setBackgroundResource(R.drawable.footer_bg_green);

            batteryMessageText.setText(getResources().getString(R.string.battery_high));

            batteryLogo.setVisibility(View.VISIBLE);
            batteryLogo.setBackgroundResource(R.drawable.battery_mid);

            batteryPercentText.setText(" " + batteryLevel + "%");


            countDownTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    batteryStatusBg.startAnimation(slideDownAnimation);
                    batteryStatusBg.setVisibility(View.GONE);
                }
            }.start();
        }
    };

    /**
     * The orange band for levels 11 to 30, using the battery_mid message text with the low icon.
     */
    private Runnable batteryLowRunnable = new Runnable() {
        public void run() {

            batteryStatusBg.setVisibility(View.VISIBLE);
            batteryStatusBg.setBackgroundResource(R.drawable.footer_bg_orange);

            batteryMessageText.setText(getResources().getString(R.string.battery_mid));

            batteryLogo.setVisibility(View.VISIBLE);
            batteryLogo.setBackgroundResource(R.drawable.battery_low);

            batteryPercentText.setText(" " + batteryLevel + "%");


            countDownTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    batteryStatusBg.startAnimation(slideDownAnimation);
                    batteryStatusBg.setVisibility(View.GONE);
                }
            }.start();
        }
    };

    /**
     * The red band for 10 and below, or any out-of-range level. Its icon is set before it is made
     * visible, unlike the other bands.
     */
    private Runnable batteryCriticalRunnable = new Runnable() {
        public void run() {

            batteryStatusBg.setVisibility(View.VISIBLE);
            batteryStatusBg.setBackgroundResource(R.drawable.footer_bg_red);

            batteryMessageText.setText(getResources().getString(R.string.battery_low));

            batteryLogo.setBackgroundResource(R.drawable.battery_critical);
            batteryLogo.setVisibility(View.VISIBLE);

            batteryPercentText.setText(" " + batteryLevel + "%");

            countDownTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    batteryStatusBg.startAnimation(slideDownAnimation);
                    batteryStatusBg.setVisibility(View.GONE);
                }
            }.start();
        }
    };

    /**
     * A cancel from the SDK is treated like a failed reader start: dialogs are dismissed and the
     * init-failed text is shown.
     */
    @Override
    public void onCancel() {
        this.handler.post(readerInitFailedRunnable);
    }

    @Override
    public final void showResult(final String header, final String message) {
        this.handler.post(new Runnable() {
            public void run() {
                PaymentUtils.showAlert(PaymentActivity.this, header, message);
            }
        });
    }

    /**
     * Creates the progress dialog on the first call and updates its body text on later calls. See
     * createMessageRunnable.
     */
    @Override
    public final void showMessage(String message) {
        this.handler.post(createMessageRunnable(message));
    }

    /**
     * Only takes effect if the message dialog is already showing, so a showMessage call must be
     * posted first.
     */
    @Override
    public final void showProgress(TransactionInterfaceListener.TRANXPROGRESS tranxprogress) {
        this.handler.post(createProgressRunnable(tranxprogress));
    }

    /**
     * cancelButton is set only when messageDialog is built, so a non-null cancelButton guarantees
     * messageDialog can be searched. It hides all five step rows and shows cancel again.
     */
    @Override
    public final void resetProgressSteps() {
        this.handler.post(new Runnable() {
            public void run() {
                if (cancelButton != null) {
                    cancelButton.setVisibility(View.VISIBLE);
                    ((LinearLayout) messageDialog.findViewById(R.id.progress_0)).setVisibility(View.GONE);
                    ((LinearLayout) messageDialog.findViewById(R.id.progress_1)).setVisibility(View.GONE);
                    ((LinearLayout) messageDialog.findViewById(R.id.progress_2)).setVisibility(View.GONE);
                    ((LinearLayout) messageDialog.findViewById(R.id.progress_3)).setVisibility(View.GONE);
                    ((LinearLayout) messageDialog.findViewById(R.id.progress_4)).setVisibility(View.GONE);

                }
            }
        });
    }

    /**
     * Does nothing unless the message dialog is showing. The first switch sets the body text and,
     * for processing, reading and sending, hides cancel and contactless. The second switch lights
     * step rows cumulatively: processing shows 1, reading 2, sending 3, receiving 4, and verifying
     * or reversing all 5.
     */
    private synchronized Runnable createProgressRunnable(final TransactionInterfaceListener.TRANXPROGRESS progress) {
        return new Runnable() {
            public void run() {

                if (PaymentActivity.this.messageDialog != null && PaymentActivity.this.messageDialog.isShowing()) {
                    ((TextView) messageDialog.findViewById(R.id.bodyMessage)).setVisibility(View.VISIBLE);

                    switch (progress) {
                        // Processing keeps whatever body text was last set. It only hides the two
                        // action buttons.
                        case processing:
                            cancelButton.setVisibility(View.GONE);
                            contactlessButton.setVisibility(View.GONE);

                            break;
                        case reading:
                            ((TextView) messageDialog.findViewById(R.id.bodyMessage)).setText(getResources().getString(R.string.msg_reading));

                            cancelButton.setVisibility(View.GONE);
                            contactlessButton.setVisibility(View.GONE);

                            break;
                        case sending:
                            ((TextView) messageDialog.findViewById(R.id.bodyMessage)).setText(getResources().getString(R.string.msg_sending));

                            cancelButton.setVisibility(View.GONE);
                            contactlessButton.setVisibility(View.GONE);

                            break;
                        // From receiving onward, the cancel and contactless buttons keep their
                        // current visibility.
                        case receiving:
                            ((TextView) messageDialog.findViewById(R.id.bodyMessage)).setText(getResources().getString(R.string.msg_receiving));

                            break;
                        case verifying:
                            ((TextView) messageDialog.findViewById(R.id.bodyMessage)).setText(getResources().getString(R.string.msg_verifying));

                            break;

                        case reversing:
                            ((TextView) messageDialog.findViewById(R.id.bodyMessage)).setText(getResources().getString(R.string.msg_reversing));

                            break;
                    }

                    // Example: sending makes progress_0 through progress_2 visible and hides
                    // progress_3 and progress_4. A value not listed here leaves the rows
                    // unchanged.
                    switch (progress) {
                        case processing:

                            ((LinearLayout) messageDialog.findViewById(R.id.progress_0)).setVisibility(View.VISIBLE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_1)).setVisibility(View.GONE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_2)).setVisibility(View.GONE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_3)).setVisibility(View.GONE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_4)).setVisibility(View.GONE);

                            break;
                        case reading:
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_0)).setVisibility(View.VISIBLE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_1)).setVisibility(View.VISIBLE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_2)).setVisibility(View.GONE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_3)).setVisibility(View.GONE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_4)).setVisibility(View.GONE);

                            break;
                        case sending:

                            ((LinearLayout) messageDialog.findViewById(R.id.progress_0)).setVisibility(View.VISIBLE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_1)).setVisibility(View.VISIBLE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_2)).setVisibility(View.VISIBLE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_3)).setVisibility(View.GONE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_4)).setVisibility(View.GONE);

                            break;
                        case receiving:
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_0)).setVisibility(View.VISIBLE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_1)).setVisibility(View.VISIBLE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_2)).setVisibility(View.VISIBLE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_3)).setVisibility(View.VISIBLE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_4)).setVisibility(View.GONE);

                            break;
                        case verifying:
                        case reversing:
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_0)).setVisibility(View.VISIBLE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_1)).setVisibility(View.VISIBLE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_2)).setVisibility(View.VISIBLE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_3)).setVisibility(View.VISIBLE);
                            ((LinearLayout) messageDialog.findViewById(R.id.progress_4)).setVisibility(View.VISIBLE);

                            break;

                    }
                }
            }
        };
    }

    /**
     * If the dialog is showing, a non-empty message replaces the body text and an empty one is
     * ignored. Otherwise a new full-screen dialog is built, and its buttons are wired by reader
     * type before it is shown.
     */
    private synchronized Runnable createMessageRunnable(final String message) {
        return new Runnable() {
            public void run() {
                if (PaymentActivity.this.messageDialog != null && PaymentActivity.this.messageDialog.isShowing()) {
                    if (!TextUtils.isEmpty(message)) {
                        ((TextView) messageDialog.findViewById(R.id.bodyMessage)).setVisibility(View.VISIBLE);
                        ((TextView) messageDialog.findViewById(R.id.bodyMessage)).setText(message);

                    }
                } else {

                    // Theme_Light gives a full-screen dialog, and setCancelable(false) stops the
                    // back key from closing it. It closes only through dismissDialogRunnable or
                    // onDestroy.
                    messageDialog = new Dialog(PaymentActivity.this, android.R.style.Theme_Light);

                    messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


                    messageDialog.setContentView(R.layout.initialize);
                    messageDialog.setCancelable(false);

                    Animation blink = AnimationUtils.loadAnimation(PaymentActivity.this, R.anim.blink);
                    ((TextView) messageDialog.findViewById(R.id.bodyMessage)).setAnimation(blink);

                    // These assignments replace any buttons from an earlier dialog, so
                    // resetProgressSteps and createProgressRunnable always act on the current one.
                    cancelButton = (Button) messageDialog.findViewById(R.id.btn_cancel);
                    contactlessButton = (Button) messageDialog.findViewById(R.id.btn_contactless);

                    // For the cancellation message, and for ST100, ST400 and MP200 readers, no
                    // button visibility or click handlers are set. The buttons keep the layout's
                    // defaults.
                    if (!message.equals(getResources().getString(R.string.msg_cancellation))) {
                        if (readerController.deviceType != AppConstants.ReaderType.ST100
                                && readerController.deviceType != AppConstants.ReaderType.ST400
                                && readerController.deviceType != AppConstants.ReaderType.MP200) {
                            cancelButton.setVisibility(View.VISIBLE);

                            // Among Miura readers, only the M010 series is checked. With
                            // fgsCountTwo it gains a contactless button. Without it, cancel is
                            // hidden again. Other Miura series keep cancel without contactless.
                            if (readerController.deviceType == AppConstants.ReaderType.miura) {
                                if (readerController.readerManager.miuraReader.SERIES == ReaderMiura.MIURA_TYPE.M010) {

                                    if (PaymentActivity.this.settings.fgsCountTwo) {
                                        contactlessButton.setVisibility(View.VISIBLE);
                                        contactlessButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Both buttons are hidden before contactless starts,
                                                // so neither can be tapped again while the reader
                                                // switches mode.
                                                cancelButton.setVisibility(View.GONE);
                                                contactlessButton.setVisibility(View.GONE);

                                                readerController.readerManager.startContactless();
                                            }
                                        });
                                    } else cancelButton.setVisibility(View.GONE);
                                }
                            } else if (readerController.deviceType == AppConstants.ReaderType.wisepad_2_plus || readerController.deviceType == AppConstants.ReaderType.wisepad_2) {
                                // Wisepad readers always offer contactless, and it is started
                                // through the same readerManager as the Miura path.
                                contactlessButton.setVisibility(View.VISIBLE);
                                contactlessButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        cancelButton.setVisibility(View.GONE);
                                        contactlessButton.setVisibility(View.GONE);

                                        readerController.readerManager.startContactless();
                                    }
                                });
                            }

                            // Every reader type that reaches this block gets the same cancel
                            // action, which asks the controller to cancel the transaction on the
                            // device.
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    readerController.cancelDeviceTransaction();
                                }
                            });
                        }
                    }

                    // An empty message hides the body, so a new dialog can open with only buttons
                    // and step rows.
                    if (!TextUtils.isEmpty(message)) {
                        ((TextView) messageDialog.findViewById(R.id.bodyMessage)).setVisibility(View.VISIBLE);
                        ((TextView) messageDialog.findViewById(R.id.bodyMessage)).setText(message);
                    } else {
                        ((TextView) messageDialog.findViewById(R.id.bodyMessage)).setVisibility(View.GONE);
                    }

                    messageDialog.show();
                }
            }
        };
    }

    /**
     * runOnUiThread runs at once when already on the UI thread. Unlike handler.post, it does not
     * wait behind queued progress or message runnables.
     */
    @Override
    public final void showDialog(final String title, final String message,
                                 final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnClickListener onClickListener2,
                                 final String title2, final String title3) {
        runOnUiThread(new Runnable() {
            public void run() {
                PaymentUtils.showAlertDialogWithCancel(PaymentActivity.this, title, message,
                        onClickListener, onClickListener2, title2, title3);
            }
        });
    }

    @Override
    public final void setField(final String title, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                PaymentUtils.showAlert(PaymentActivity.this, title, message);
            }
        });
    }

    @Override
    public final void setLabel(final String title, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                PaymentUtils.showCloseDialog(PaymentActivity.this, title, message);
            }
        });
    }

    /**
     * Despite the callback's role, this shows a repeat-request prompt rather than dismissing
     * anything. One choice clears flagR, resets pendingCount to 0 and runs an auto-reversal. The
     * other sets flagR, increments pendingCount and resends the saved transaction. Both show
     * progress first and then close the prompt.
     */
    @Override
    public final void dismissDialog() {
        this.handler.post(new Runnable() {
            public void run() {
                PaymentUtils.showAlertDialogWithCancel(PaymentActivity.this, getString(R.string.title_repeat_request),
                        getString(R.string.msg_repeat_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppConstants.flagR = false;
                                AppConstants.pendingCount = 0;
                                PaymentUtils.showProgress(PaymentActivity.this);
                                readerController.processAutoReversal();
                                dialog.cancel();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppConstants.flagR = true;
                                AppConstants.pendingCount++;
                                PaymentUtils.showProgress(PaymentActivity.this);
                                processRepeatRequest();
                                dialog.cancel();
                            }
                        },
                        getString(R.string.no), getString(R.string.yes));
            }
        });
    }

    /**
     * The message is posted before the progress step because createProgressRunnable does nothing
     * until the dialog is showing. Both go through the same handler, so they run in that order
     * before the resend.
     */
    private void processRepeatRequest() {
        showMessage(getResources().getString(R.string.msg_processing));
        showProgress(TransactionInterfaceListener.TRANXPROGRESS.processing);
        readerController.sendSavedTransaction();
    }

    /**
     * Expects every request code to be a DialogIntent ordinal, as each startActivityForResult in
     * this activity passes. Cases that break out leave this activity open with its current state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (AppConstants.DialogIntent.values()[requestCode]) {
            case none:
                return;
            case pin_dialog_intent:
                if (resultCode == RESULT_OK) {
                    // staffPin is stored before startTransaction runs because getStaffPin() returns
                    // it. Data is read only on RESULT_OK, so a cancelled PIN dialog falls through
                    // without touching it.
                    staffPin = data.getStringExtra("staff_pin");
                    readerController.startTransaction(command);
                    return;
                }
                break;
            case result_dialog_intent:
                // Only a receipt that asks to go back to history closes this screen too, reporting
                // success to its caller. Any other result leaves the payment screen open.
                if (resultCode == RESULT_OK && data.getBooleanExtra("backToHistory", false)) {
                    Intent result = new Intent();
                    result.putExtra("success", true);
                    setResult(RESULT_OK, result);
                    finish();
                    return;
                }
                break;
            case rtu_dialog_intent:
                // Runs whatever the RTU screen returned, re-pointing the controller's callback at
                // this activity.
                readerController.uiCallback = this;
                return;
            case signature_dialog_intent:
                if (resultCode == RESULT_OK) {
                    // Hands the signature to the controller after a 100 ms delay on a new
                    // main-thread Handler, rather than inside this callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readerController.onSignatureReceived(data);
                        }
                    }, 100L);
                    return;
                }
                // A cancelled signature shows the cancellation text, which skips the reader button
                // wiring if a new dialog is built, and then refreshes the controller.
                showMessage(getResources().getString(R.string.msg_cancellation));
                readerController.refresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog that is still showing, so its window is not left attached to the
        // destroyed activity.
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // phones are kept in portrait
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
            // Tablets on Honeycomb or later keep whatever orientation is set elsewhere, and
            // applyOrientation then sizes the keys for them.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action-bar home item closes the screen here. Every other item goes to the
        // default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the key text size for the new orientation, using the same rule as onCreate.
        applyOrientation(newConfig.orientation);
    }

    @Override
    public void onReceiveTerminalStatus(int status, RemoteTCListener.UPDATE_TYPE updateType, String info, String detail, boolean flag) {
        // Only status 1 prompts for a reader update. updateType, info, detail and flag are not
        // used. The later button has no listener, and the update button opens the RTU screen.
        if (status == 1) {
            showDialog(getResources().getString(R.string.header_reader_update),
                    getResources().getString(R.string.alert_reader_update), null, rtuDialogListener,
                    getResources().getString(R.string.update_available_later_button),
                    getResources().getString(R.string.update_available_alert_button));
        }
    }

    @Override
    public void onReceiveVerifyServerResponse(int response) {
        // Shows the message PaymentUtils maps from the server response code, with an empty title.
        PaymentUtils.showCloseDialog(this, "", PaymentUtils.getSslErrorMessage(this, response));
    }

    @Override
    public final void setLoading(boolean connected) {
        // Closes the progress shown by cancelCardListener whatever the outcome. Only a
        // disconnected reader also gets the connect-device alert.
        PaymentUtils.hideProgress();
        if (!connected) {
            setField(getResources().getString(R.string.header_connect_device),
                    getResources().getString(R.string.alert_connect_msg));
        }
    }

    protected Intent buildReceiptIntent(HashMap<String, String> response, Class cls) {
        // The merchant name comes from history, so this needs the History extra to have been
        // supplied.
        return PaymentUtils.buildResultIntent(this, response, cls, command, history.merchant_name);
    }

    @Override
    public final void clear() {
        // Dismissal is posted rather than done directly, so it also works when the controller
        // calls from a background thread. It runs after anything already queued.
        this.handler.post(dismissDialogRunnable);
    }

    /**
     * Dismisses but keeps the messageDialog reference. The next showMessage then sees a dialog
     * that is not showing and builds a fresh one with new buttons.
     */
    private Runnable dismissDialogRunnable = new Runnable() {
        public void run() {
            if (messageDialog != null) {
                messageDialog.dismiss();
            }

            PaymentUtils.dismissAlertDialog();
        }
    };

    @Override
    public final History getHistory() {
        return this.history;
    }

    @Override
    public final boolean isCashbackEnabled() {
        // Always false, and getCashbackAmount returns null to match, so cashback is never offered
        // from this screen.
        return false;
    }

    @Override
    public final void showTransaction(HashMap<String, String> transactionFields, String transactionID) {
    }

    @Override
    public final void showDetails(LinkedHashMap<String, String> hashMap) {
    }
}
