/*
 * Callback interface for initialization results; InitializeDeveloper calls
 * onReceiveLoginServerResponse with 0 on success or a negative code such as -5, -6 or -7.
 */
package com.velsafen.sdk;

public interface InitializeDeveloperInterfaceListener
{
    void onReceiveLoginServerResponse(int result);
    public void onReceiveFGSLoginServerResponse(Boolean Result);
    void onReceiveUpdateOSVersionResult(String transResCode, String transMessage);
    void onReceiveGetMerchantSettings(String transResCode, String transMessage, MerchantSettings settings);
    }
