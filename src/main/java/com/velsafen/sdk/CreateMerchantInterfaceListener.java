/*
 * Listener for the create-merchant result, called with a success or failure message.
 */
package com.velsafen.sdk;

public interface CreateMerchantInterfaceListener {
	public void onReceiveSuccessResult(String s);

	public void onReceiveFailResult(String result);
}
