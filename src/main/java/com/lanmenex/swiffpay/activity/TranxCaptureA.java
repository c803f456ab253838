/*
 * Runs card capture on top of PaymentActivity, using the "authConfirm" command and adapting the
 * shared payment screen to confirm an earlier authorization. initTransaction starts the reader at
 * once only when MerchantPreferences.isCardPresentCapture() is on; otherwise it just shows the
 * reader buttons. Reference fields are filled read-only from the history record. The reader
 * callbacks setButtonsEnabled and onCancel post their runnables only while card-present capture is
 * on.
 */
package com.lanmenex.swiffpay.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.MerchantPreferences;

public class TranxCaptureA extends PaymentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaymentUtils.setActionBarTitle(this, getResources().getString(R.string.title_card_capture));
    }

    @Override
    protected final void initTransaction() {
        super.initTransaction();
        // Set after super.initTransaction(), so any defaults it applies to command, the pinpad and
        // the continue button are overridden here.
        command = "authConfirm";
        ((LinearLayout) findViewById(R.id.pinpad_layout)).setVisibility(View.GONE);
        continueButton.setText(getResources().getString(R.string.confirm_capture));
        if (MerchantPreferences.isCardPresentCapture()) {
            this.readerController.performDeviceAction();
        } else {
            setReaderButtonsVisible(true);
        }
    }

    @Override
    protected final void setupReferenceFields() {
        // All four slots follow one rule: a null or empty history value hides the whole section,
        // otherwise label and value are copied and the input is disabled so it cannot be edited.
        // The return after slot 4 only skips the final hide.
        if (!TextUtils.isEmpty(this.history.ref1_value)) {
            this.ref1Section.setVisibility(View.VISIBLE);
            this.ref1LabelText.setText(this.history.ref1_label);
            this.ref1Input.setText(this.history.ref1_value);
            this.ref1Input.setEnabled(false);
        } else {
            this.ref1Section.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.history.ref2_value)) {
            this.ref2Section.setVisibility(View.VISIBLE);
            this.ref2LabelText.setText(this.history.ref2_label);
            this.ref2Input.setText(this.history.ref2_value);
            this.ref2Input.setEnabled(false);
        } else {
            this.ref2Section.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.history.ref3_value)) {
            this.ref3Section.setVisibility(View.VISIBLE);
            this.ref3LabelText.setText(this.history.ref3_label);
            this.ref3Input.setText(this.history.ref3_value);
            this.ref3Input.setEnabled(false);
        } else {
            this.ref3Section.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.history.ref4_value)) {
            this.ref4Section.setVisibility(View.VISIBLE);
            this.ref4LabelText.setText(this.history.ref4_label);
            this.ref4Input.setText(this.history.ref4_value);
            this.ref4Input.setEnabled(false);
            return;
        }
        this.ref4Section.setVisibility(View.GONE);
    }

    @Override
    public final void setButtonsEnabled(boolean rtuOFF, boolean isFromTapCard) {
        // Does nothing while the activity is finishing or when card-present capture is off. rtuOFF
        // true posts the version check built for isFromTapCard; false posts the
        // reader-not-detected runnable.
        if (!isFinishing() && MerchantPreferences.isCardPresentCapture()) {
            if (rtuOFF) {
                handler.post(createRtuVersionCheck(isFromTapCard));
            } else {
                handler.post(this.readerNotDetectedRunnable);
            }
        }
    }

    @Override
    public final void onCancel() {
        if (MerchantPreferences.isCardPresentCapture()) {
            handler.post(this.readerInitFailedRunnable);
        }
    }
}
