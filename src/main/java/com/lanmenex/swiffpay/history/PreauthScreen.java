/*
 * Payment screen for pre-authorization. It keeps the base handler setup but tags requests as
 * authorization, sets the continue-button label, and opens the merchant list when multiple
 * merchants are supported. Dialog results come back through a(), which can submit after a staff
 * PIN is entered.
 */
package com.lanmenex.swiffpay.history;

import android.app.Activity;
import android.content.Intent;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.adapters.AppConstants.DialogIntent;
import com.lanmenex.swiffpay.settings.MerchantPreferences;

public final class PreauthScreen extends PaymentFragment {
    @Override
    protected final void routeToPayment() {
        if (PaymentUtils.isCardMode() && !MerchantPreferences.isPinPerTransactionSupported()) {
            submitTransaction();
        } else {
            openPinPrompt();
        }
    }

    @Override
    protected final void ensureHandler() {
        // The command is assigned after the base setup, so this value is the one left in place.
        super.ensureHandler();
        this.command = "authorization";
    }

    @Override
    public final void onLoadingChanged(boolean loading) {
        setupReferenceFields();
        continueButton.setText(getContext().getString(R.string.reader_detected_preauth));
        if (MerchantPreferences.isMultiMerchantSupported()) {
            openMerchantList();
        }
    }

    @Override
    public final void a(int requestCode, int resultCode, Intent data) {
        // requestCode indexes DialogIntent by ordinal. A PIN result stores the staff PIN and
        // submits, a merchant result updates the shown name, a result dialog posts a refresh, and
        // anything unlisted goes to the base class.
        switch (DialogIntent.values()[requestCode]) {
            case pin_dialog_intent:
                // Only Activity.RESULT_OK continues the flow.
                if (resultCode == Activity.RESULT_OK) {
                    staffPin = data.getStringExtra("staff_pin");
                    submitTransaction();
                    return;
                }
                return;
            case none:
                return;
            case result_dialog_intent:
                if (resultCode == Activity.RESULT_OK) {
                    this.uiHandler.post(this.refreshRunnable);
                    return;
                }
                return;
            case merchant_list_intent:
                if (resultCode == Activity.RESULT_OK) {
                    merchantNameView.setText(data.getStringExtra("selected_merchant_name"));
                    return;
                }
                return;
            default:
                super.a(requestCode, resultCode, data);
                return;
        }
    }
}
