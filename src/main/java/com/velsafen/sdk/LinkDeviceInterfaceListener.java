/*
 * Callbacks for a device-linking flow: result pairs, add-account success or failure, and
 * verification failures.
 */
package com.velsafen.sdk;

import java.util.HashMap;

public interface LinkDeviceInterfaceListener {
	void	onReceiveLinkDeviceResult(HashMap<String, String> result);
	void	onReceiveAddAccountSuccessful();
	void	onReceiveAddFailed(int errCode);
	void    onReceiveFailedVerifyFgsLink(String errorMssg);
	void	onReceiveFailedVerifyFgsPin(int errCode);
}
