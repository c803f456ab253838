/*
 * Callback contract that delivers a single integer error code to the implementer.
 */
package com.velsafen.sdk;

public interface GeoLocationInterfaceListener {
    void onReceiveErrorMsg(int errorCode);
}
