/*
 * Declares the callbacks that report a server-verification version and a terminal status,
 * including any update type, URL, description and whether it is mandatory.
 */
package com.velsafen.sdk;

public interface RemoteTCListener {
	int STATE_UPDATE = 1;
	int STATE_ERROR = 0;
	int STATE_OK = 2;
	int STATE_OTHERS = 3;

	enum UPDATE_TYPE {
		NONE, OS, FIRMWARE, CONFIG
	};

	void onReceiveVerifyServerResponse(int version);

	void onReceiveTerminalStatus(int state, UPDATE_TYPE options, String url,
			String desc, boolean isMandatory);
}
