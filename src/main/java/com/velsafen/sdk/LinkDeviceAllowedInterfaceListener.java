/*
 * Callback receiving the link-device check result as key/value pairs.
 */
package com.velsafen.sdk;

import java.util.HashMap;

public interface LinkDeviceAllowedInterfaceListener {
    void onReceiveLinkDeviceAllowed(HashMap<String, String> result);
}
