/*
 * Runs the refund flow on the shared PaymentActivity screen: sets the "refund" command, relabels
 * the continue button and starts the reader action with no preference check.
 */
package com.lanmenex.swiffpay.activity;

import android.os.Bundle;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;

public class TranxRefundA extends PaymentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PaymentUtils.setActionBarTitle(this,
				getResources().getString(R.string.title_card_refund));
	}

	@Override
	protected final void initTransaction() {
		super.initTransaction();
		command = "refund";
		continueButton.setText(getResources().getString(
				R.string.confirm_refund));
		readerController.performDeviceAction();
	}
}
