/*
 * Callback for cash and cheque results; CashChequeTransaction calls only the result method.
 */
package com.velsafen.sdk;

import java.util.HashMap;

public interface CashChequeTransactionInterfaceListener {
	
	public void onReceiveCashChequeTransactionResult(HashMap<String,String> resultMap);
	public void onReceiveTransactionError(int err);
}
