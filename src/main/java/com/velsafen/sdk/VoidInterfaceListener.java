/*
 * Callbacks for a failed PIN check code and a void result map.
 */
package com.velsafen.sdk;

import java.util.HashMap;

public interface VoidInterfaceListener {
	public void onReceiveFailedVerifyFgsPin(int response_code);
	public void onReceiveVoidResult(HashMap<String, String> data);
}
