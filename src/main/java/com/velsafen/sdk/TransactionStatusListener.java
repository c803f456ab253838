/*
 * Callback interface with three methods that share the same signature: a response code, a response
 * message and a list of TransactionStatus records.
 */
package com.velsafen.sdk;

import java.util.ArrayList;

public interface TransactionStatusListener {
	
	public void onReceiveGetTransactionStatus(String responseCode, String responseMessage, ArrayList<TransactionStatus> AlTransaction);
	public void onReceiveGetTransactionHistoryByTransRef(String responseCode, String responseMessage, ArrayList<TransactionStatus> AlTransaction);
	
	public void onReceiveGetSettledTransactionInfoByTransRef(String responseCode, String responseMessage, ArrayList<TransactionStatus> AlTransaction);
}
