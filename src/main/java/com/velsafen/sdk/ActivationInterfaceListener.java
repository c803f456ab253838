package com.velsafen.sdk;

import java.util.HashMap;

/**
 * Receives the activation reply as a key/value map, or the device-block answer.
 */
public interface ActivationInterfaceListener {

	public void onReceiveActivationResponse(HashMap<String, String> resultMap);
	public void onReceiveDeviceBlock(int error);
}
