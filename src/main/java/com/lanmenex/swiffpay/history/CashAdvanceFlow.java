/*
 * Runs a cash-advance payment. routeToPayment either submits the transaction at once or opens the
 * staff PIN prompt. The result handler then turns the replies from the PIN, result and
 * merchant-list screens into the next step. An accepted PIN stores staffPin and then submits. A
 * successful result screen posts refreshRunnable on uiHandler.
 */
package com.lanmenex.swiffpay.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.MerchantPreferences;

public final class CashAdvanceFlow extends PaymentFragment {

    @Override
    protected final void routeToPayment() {
        // Card mode without PIN-per-transaction skips the prompt; every other combination,
        // including non-card mode, asks for the PIN first.
        if (PaymentUtils.isCardMode() && !MerchantPreferences.isPinPerTransactionSupported()) {
            submitTransaction();
        } else {
            openPinPrompt();
        }
    }

    @Override
    protected final void ensureHandler() {
        // The handler is created only when absent and reused afterwards, while command is set back
        // to "pay" on every call.
        if (uiHandler == null) {
            uiHandler = new Handler();
        }
        command = "pay";
    }

    @Override
    public final void onLoadingChanged(boolean loading) {
        setupReferenceFields();
        continueButton.setText(getContext().getString(R.string.reader_detected_cashadvance));

        if (MerchantPreferences.isMultiMerchantSupported()) {
            openMerchantList();
        }
    }

    @Override
    public final void a(int requestCode, int resultCode, Intent data) {

        // requestCode is read as a DialogIntent ordinal, so a code outside the enum's range makes
        // the values() lookup throw.
        switch (AppConstants.DialogIntent.values()[requestCode]) {
            case none: {
                break;
            }
            case pin_dialog_intent: {
                if (resultCode == Activity.RESULT_OK) {
                    staffPin = data.getStringExtra("staff_pin");
                    submitTransaction();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled PIN prompt ends the activity only when it returns an Intent with
                    // close set; a null Intent or close false leaves the screen open.
                    if (data != null && data.getBooleanExtra("close", false)) {
                        getActivity().finish();
                    }
                }
                break;
            }
            case result_dialog_intent: {
                if (resultCode == Activity.RESULT_OK) {
                    uiHandler.post(refreshRunnable);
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
            default:
                super.a(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public final String getCashAdvanceAmount() {
        return PaymentUtils.normalizeAmount(amount);
    }
}
