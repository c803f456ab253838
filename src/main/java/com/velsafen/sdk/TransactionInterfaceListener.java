package com.velsafen.sdk;

import java.util.HashMap;

/**
 * Receives the progress and result of a card transaction, a rate inquiry and the staff PIN check.
 */
public interface TransactionInterfaceListener {

	public enum TRANXPROGRESS { sending, receiving, verifying, processing, reading, reversing }

	public void onReceiveFailedVerifyFgsPin(int error);
	public void onReceivePassVerifyFgsPin(boolean result);
	public void onProgressUpdate(TRANXPROGRESS progress);
	public void onReceiveTransactionResult(HashMap<String, String> resultMap);
	public void onReceiveRateInquiryResult(String responseCode, String message, DCCDetails dccDetails);
	public void onReceiveVerifyError(int error);
}
