/*
 * Runs the void flow on PaymentActivity with the "void" command, hiding the pinpad and showing
 * reference values from the history record read-only. One test, repeated in initTransaction,
 * onCancel and setButtonsEnabled, decides whether the card reader takes part. The entered amount
 * must be above zero, and the record must be either a preauth with
 * MerchantPreferences.isCardPresentVoidPreauth() on, or a non-preauth whose VelsafenInterface
 * card-present-void value equals "1" after trimming. When the test fails, the reader buttons are
 * shown and the reader callbacks do nothing.
 */
package com.lanmenex.swiffpay.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.VelsafenInterface;

public class TranxVoidA extends PaymentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PaymentUtils.setActionBarTitle(this,
				getResources().getString(R.string.title_card_void));
	}

	@Override
	protected void initTransaction() {
		super.initTransaction();
		command = "void";
		((LinearLayout) findViewById(R.id.pinpad_layout))
				.setVisibility(View.GONE);
		continueButton.setText(getResources().getString(
				R.string.confirm_void));
		// amountEntered must parse as a long; null or non-digit text makes Long.parseLong throw
		// NumberFormatException. Example: a preauth record with amount 500 and the preauth
		// preference on starts the reader, while the same record with amount 0 shows the reader
		// buttons instead. Keep this test in step with onCancel and setButtonsEnabled, or they
		// will react to reader events this screen never started.
		if ((Long.parseLong(this.amountEntered) > 0L)
				&& (((MerchantPreferences.isCardPresentVoidPreauth())
						&& (PaymentUtils.isPreauth(this.history.type,
								this.history.status))) || ((VelsafenInterface
						.getInstance().getCardPresentVoid().trim().equals("1")) && (!PaymentUtils
						.isPreauth(this.history.type,
								this.history.status))))) {
			this.readerController
					.performDeviceAction();
		} else
			setReaderButtonsVisible(true);
	}

	@Override
	protected final void setupReferenceFields() {
		// A null or empty history value hides its slot; a present one is copied with its label and
		// locked against editing.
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
	public final void onCancel() {
		if ((Long.parseLong(this.amountEntered) > 0L)
				&& (((MerchantPreferences.isCardPresentVoidPreauth())
						&& (PaymentUtils.isPreauth(this.history.type,
								this.history.status))) || ((VelsafenInterface
						.getInstance().getCardPresentVoid().trim().equals("1")) && (!PaymentUtils
						.isPreauth(this.history.type,
								this.history.status)))))
			handler.post(this.readerInitFailedRunnable);
	}

	@Override
	public final void setButtonsEnabled(boolean rtuOFF, boolean isFromTapCard) {
		if ((!isFinishing())
				&& (Long.parseLong(this.amountEntered) > 0L)
				&& (((MerchantPreferences.isCardPresentVoidPreauth())
						&& (PaymentUtils.isPreauth(this.history.type,
								this.history.status))) || ((VelsafenInterface
						.getInstance().getCardPresentVoid().trim().equals("1")) && (!PaymentUtils
						.isPreauth(this.history.type,
								this.history.status))))) {
			// rtuOFF true posts the version check for isFromTapCard; false posts the
			// reader-not-detected runnable.
			if (rtuOFF)
				handler.post(createRtuVersionCheck(isFromTapCard));
			else {
				handler.post(this.readerNotDetectedRunnable);
			}
		}
	}
}
