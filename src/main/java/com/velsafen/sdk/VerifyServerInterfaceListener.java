/*
 * VerifyServer reports only -8, -9 and -11 through this callback.
 */
package com.velsafen.sdk;

public interface VerifyServerInterfaceListener {
	public void onReceiveVerifyServerResponse(int responseCode);
}
