/*
 * Callback through which callers receive the auto-settlement check result as a string.
 */
package com.velsafen.sdk;

public interface CheckAutoSettlementInterfaceListener {
	public void onReceiveCheckAutoSettlement(String data);
}
