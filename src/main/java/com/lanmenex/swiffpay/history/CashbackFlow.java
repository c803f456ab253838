/*
 * Drives a sale that can add tips and cashback. routeToPayment picks the first step: the tips
 * screen, the cashback dialog, the PIN prompt or direct submission. The dialog listeners and the
 * result handler then chain the later steps until submitTransaction runs. Cashback is entered in a
 * dialog posted on uiHandler and checked against settings.cashbackLimit. It is kept in
 * cashbackAmount, which getTotalAmount adds to the base amount and the tip. onLoadingChanged sends
 * an inactive terminal to activation, and the activation result then opens merchant selection or
 * staff login.
 */
package com.lanmenex.swiffpay.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.activity.ActivationViewA;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.reader.TransactionController;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.VelsafenInterface;

public class CashbackFlow extends PaymentFragment {
    /** Set by Main on every back key press. */
    public boolean backPressed;

    /**
     * Posted only after activation succeeds without contactSupport. It refreshes through the
     * activity callback, then removes the callback's SETTINGS listener.
     */
    private Runnable settingsRunnable = new Runnable() {
        @Override
        public final void run() {
            activityCallback.refresh();
            activityCallback.removeListener(AppConstants.TransactionType.SETTINGS);
        }
    };
    /**
     * Passed to the cashback dialog as its confirm listener. An accepted value moves the payment
     * on exactly as routeToPayment would for a sale without cashback.
     */
    private DialogInterface.OnClickListener cashbackConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The over-limit message's OK button reopens the cashback dialog through
            // cashbackReopenListener, and the return leaves cashbackEnabled and the payment step
            // untouched until a valid value is confirmed.
            AlertDialog alertDialog = (AlertDialog) dialog;
            EditText editText = (EditText) alertDialog.findViewById(R.id.cashback_value);
            // The value is parsed before the limit check, so cashbackAmount already holds the entered
            // amount when the limit message appears.
            cashbackAmount = PaymentUtils.toPlainAmount(editText.getText().toString());
            if (PaymentUtils.isAmountGreaterThan(cashbackAmount, settings.cashbackLimit)) {
                PaymentUtils.showAlertDialogWithCancel(
                        getActivity(),
                        "",
                        getContext().getString(R.string.cashback_limit_exceeded),
                        null,
                        cashbackReopenListener,
                        null,
                        getContext().getString(R.string.ok)
                );
                return;
            }
            // cashbackEnabled is set only after the amount passes the limit check; cancel sets it back
            // to false.
            cashbackEnabled = true;
            // pendingDialog is dismissed only when one is held. The entry field is cleared first,
            // so a later showing of the same dialog starts empty.
            if (pendingDialog != null) {
                editText.setText("");
                pendingDialog.dismiss();
            }
            updateAmountDisplay();
            // Card mode without PIN-per-transaction submits directly; otherwise the PIN prompt opens.
            if (PaymentUtils.isCardMode() && !MerchantPreferences.isPinPerTransactionSupported()) {
                submitTransaction();
            } else {
                openPinPrompt();
            }
        }
    };
    /**
     * Declining cashback still continues the payment with no cashback added. The same card-mode
     * check as confirm picks submission or the PIN prompt.
     */
    private DialogInterface.OnClickListener cashbackCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // cashbackEnabled is cleared even when no pendingDialog is held; only the field reset
            // and dismissal depend on it.
            dialog.cancel();
            cashbackEnabled = false;
            if (pendingDialog != null) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                EditText editText = (EditText) alertDialog.findViewById(R.id.cashback_value);
                editText.setText("");
                pendingDialog.dismiss();
            }
            updateAmountDisplay();
            // Clearing cashbackAmount drops the cashback from the amount that getTotalAmount
            // combines.
            cashbackAmount = "";
            // Card mode without PIN-per-transaction submits directly; otherwise the PIN prompt opens.
            if (PaymentUtils.isCardMode() && !MerchantPreferences.isPinPerTransactionSupported()) {
                submitTransaction();
            } else {
                openPinPrompt();
            }
        }
    };
    /**
     * Reuses pendingDialog when one exists, so the same dialog instance comes back. Otherwise a
     * new dialog is built through showCashbackDialog.
     */
    private DialogInterface.OnClickListener cashbackReopenListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (pendingDialog != null) {
                pendingDialog.show();
            } else {
                showCashbackDialog();
            }
        }
    };

    @Override
    protected final void ensureHandler() {
        // The parent's setup runs first, and the assignment after it means command is "pay" when
        // this method returns.
        super.ensureHandler();
        // a(int, int, Intent) checks for "pay" to decide whether an accepted PIN leads to the
        // tips screen.
        command = "pay";
    }

    @Override
    protected final void routeToPayment() {
        // In card mode without PIN-per-transaction, the order is tips, then cashback, then direct
        // submission. So with tips supported there, cashback is never offered, because the tips
        // result submits directly. In every other case cashback is offered if available, and
        // otherwise the PIN prompt opens.
        if (PaymentUtils.isCardMode() && !MerchantPreferences.isPinPerTransactionSupported()) {
            if (MerchantPreferences.isTipsSupported()) {
                openTipsScreen();
            } else if (settings.isCashbackAvailable()) {
                showCashbackDialog();
            } else {
                submitTransaction();
            }
        } else if (settings.isCashbackAvailable()) {
            showCashbackDialog();
        } else {
            openPinPrompt();
        }
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        setupReferenceFields();
        merchantNameView.setText(settings.merchantName);
        setupBarcodeButton();

        VelsafenInterface velsafen = VelsafenInterface.getInstance();

        // An inactive terminal goes to activation first, and merchant and login screens open only
        // after the activation result. The enum ordinal is the request code that
        // a(int, int, Intent) maps back.
        if (!velsafen.isActivated(getActivity())) {
            Intent intent = new Intent(getActivity(), ActivationViewA.class);
            startActivityForResult(intent, (AppConstants.DialogIntent.activation_dialog_intent).ordinal());
        } else {
            // A true loading flag covers the full start: the merchant list (with login when
            // supported) or staff login alone. Otherwise only the merchant list reopens, when
            // multi-merchant is on. Nothing opens if neither flag applies.
            if (loading) {
                if (MerchantPreferences.isMultiMerchantSupported()) {
                    if (MerchantPreferences.isLoginSupported()) {
                        openMerchantListForLogin();
                    } else {
                        openMerchantList();
                    }
                } else if (MerchantPreferences.isLoginSupported()) {
                    openStaffLogin();
                }
            } else if (MerchantPreferences.isMultiMerchantSupported()) {
                openMerchantList();
            }
        }
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {

        // Codes not matched below, including none of the listed cases, go to the parent's handler.
        switch (AppConstants.DialogIntent.values()[requestCode]) {
            case none: {
                break;
            }
            case pin_dialog_intent: {
                if (resultCode == Activity.RESULT_OK) {
                    staffPin = data.getStringExtra("staff_pin");
                    // Example in non-card mode with tips supported: confirm cashback, the PIN
                    // prompt opens, PIN OK opens tips, and tips OK stores tip and submits.
                    if (MerchantPreferences.isTipsSupported() && command.equals("pay")) {
                        openTipsScreen();
                    } else {
                        submitTransaction();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (data != null && data.getBooleanExtra("close", false)) {
                        getActivity().finish();
                    }
                }
                break;
            }
            case tips_dialog_intent:
                if (resultCode == Activity.RESULT_OK) {
                    // A cancelled tips screen stores no tip and does not submit.
                    tip = data.getStringExtra("tip");
                    submitTransaction();
                }
                break;
            case activation_dialog_intent: {
                if (resultCode == Activity.RESULT_OK) {
                    // feeApplied is set on every OK result, before the contactSupport extra is
                    // examined.
                    feeApplied = true;
                    boolean contactSupport = data.getBooleanExtra("contactSupport", false);

                    // With contactSupport true nothing else runs, so neither a follow-up screen
                    // nor either runnable is posted.
                    if (!contactSupport) {
                        if (MerchantPreferences.isMultiMerchantSupported()) {
                            if (MerchantPreferences.isLoginSupported()) {
                                openMerchantListForLogin();
                            } else {
                                openMerchantList();
                            }
                            setupReferenceFields();
                        } else if (MerchantPreferences.isLoginSupported()) {
                            openStaffLogin();
                            setupReferenceFields();
                        } else {
                            // With neither multi-merchant nor login, no screen opens and the form
                            // is refreshed instead. settingsRunnable follows in all three
                            // branches.
                            uiHandler.post(refreshRunnable);
                        }
                        uiHandler.post(settingsRunnable);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling activation closes the activity rather than leaving the form open
                    // on an inactive terminal.
                    getActivity().finish();
                }
                break;
            }
            case merchant_list_intent: {
                if (resultCode == Activity.RESULT_OK) {
                    String merchantName = data.getStringExtra("selected_merchant_name");
                    merchantNameView.setText(merchantName);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (data.getBooleanExtra("close", false)) {
                        getActivity().finish();
                    }
                }
                break;
            }
            case staff_login: {
                // Staff login ignores resultCode; only the close extra decides whether the
                // activity finishes.
                if (data.getBooleanExtra("close", false)) {
                    getActivity().finish();
                }
                break;
            }
            case result_dialog_intent: {
                if (resultCode == Activity.RESULT_OK) {
                    uiHandler.post(refreshRunnable);
                    // After an OK result screen, the controller singleton is fetched again and
                    // this fragment is registered as both of its UI handlers.
                    controller = TransactionController.getInstance();
                    controller.setUiHandlers(this, this);
                }
                break;
            }
            default:
                super.a(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public final String getTotalAmount() {
        return PaymentUtils.sumAmounts(amount, tip, cashbackAmount);
    }


    @Override
    public final String getTipAmount() {
        return PaymentUtils.normalizeAmount(tip);
    }

    @Override
    public String getMerchantPartnerKey() {
        // The key is derived from the stored merchant name in MerchantPreferences, not from the
        // text shown in merchantNameView.
        return PaymentUtils.formatMerchantId(MerchantPreferences.getMerchantName());
    }

    @Override
    public final String getCashAdvanceAmount() {
        // Cashback sales carry no cash advance, so a fixed zero goes through the same
        // normalization used for the tip.
        return PaymentUtils.normalizeAmount("0");
    }

    private void showCashbackDialog() {
        // uiHandler must be non-null here, since the dialog is always built from a posted task
        // rather than directly.
        uiHandler.post(createCashbackDialogTask());
    }

    private synchronized Runnable createCashbackDialogTask() {
        return new Runnable() {
            @Override
            public final void run() {
                // pendingDialog, settings and the listeners are read when the task runs on the
                // handler, not when it is created.
                PaymentUtils.showCashbackDialog(getActivity(), pendingDialog, settings.currencyCode, cashbackConfirmListener, cashbackCancelListener, settings.fgsFlagFour);
            }
        };
    }
}
