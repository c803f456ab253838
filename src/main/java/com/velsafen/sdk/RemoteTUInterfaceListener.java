/*
 * Declares the update-progress states, from -1 to 4, and the status and server-version callbacks.
 */
package com.velsafen.sdk;

public interface RemoteTUInterfaceListener {
	int STATE_ERROR = 0;
	int STATE_GETFILES = 1;
	int STATE_SELECTFILE = 2;
	int STATE_WRITETODEVICE = 3;
	int STATE_SUCCESS = 4;
	int STATE_NONE = -1;

	void onReceiveStatus(int state);

	void onReceiveVerifyServerResponse(int version);
}
