/*
 * Callback interface through which Settlement delivers its parsed key-value reply.
 */
package com.velsafen.sdk;

import java.util.HashMap;

public interface SettlementInterfaceListener {
	public void onReceiveSettlementResponse(HashMap<String, String> swiffdata);
	public void onReceiveFailedVerifyFgsPin(int error);
}
