/*
 * Callback contract for GetUserSettings: a partner map on success, or a numeric code and a message
 * on failure.
 */
package com.velsafen.sdk;

import java.util.HashMap;

public interface GetUserSettingListener {
	
	void onReceiveUserSettings(HashMap<String, String> merchant_partner);
    void onReceiveUserSettingsError(int response_code, String message);
}
