/*
 * Receives a charge-slip result as a map of string keys and values.
 */
package com.velsafen.sdk;

import java.util.HashMap;

public interface ChargeSlipInterfaceListener {
	public void onReceiveChargeSlipResult(HashMap<String,String> resultMap);
}
