/*
 * Declares the single callback that receives a reversal result as a string map.
 */
package com.velsafen.sdk;

import java.util.HashMap;

public interface ReversalInterfaceListener {
	void onReceiveReversalResult(HashMap<String, String> result);
}
