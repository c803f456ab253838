/*
 * Declares fifteen integer state codes, 0 to 14, as interface constants, plus callbacks for a
 * Miura card reader session. Reader results arrive as string maps. Other callbacks carry the
 * status code, the connected device name, SW, the Bluetooth address, or AID choices.
 */
package com.velsafen.sdk;

import java.util.HashMap;
import java.util.LinkedHashMap;

public interface MiuraInterfaceListener {
    /**
     * Interface fields are implicitly public static final, so implementers and callers share these
     * codes.
     */
    int STATE_NONE				                =  0;
    int STATE_LISTEN			                =  1;
    int STATE_CONNECTING		                =  2;	// now initiating an outgoing connection
    int STATE_CONNECTED		                    =  3;	// now connected to a remote device
    int STATE_READY                             =  4;	// now ready for using EMV enable Card Reader
    int STATE_NO_EMV                            =  5;	// now EMV not support by Velsafen Merchant Account Holder
    int STATE_FALLBACK_ALLOWED	                =  6;
    int STATE_USER_CANCELLED    	            =  7;
    int STATE_CARD_REMOVED 			            =  8;
    int STATE_FALLBACK_NOTALLOWED 	            =  9;
    int STATE_NFC		 			            = 10;
    int STATE_TRANX_NOT_POSSIBLE1 	            = 11;
    int STATE_TRANX_NOT_POSSIBLE2               = 12;
    int STATE_TRANX_NOT_POSSIBLE3               = 13;
    int STATE_MIURA_TRX_TIMEOUT                 = 14;

    void onReceiveResponseReader(HashMap<String, String> result);
    void onReceiveMagSwipeResponse(HashMap<String, String> result);
    void onReceiveMiuraStatus(int state);
    void onReceiveRequestGoOnline(HashMap<String, String> result, String err_text);
    void onReceiveTRMResponse(HashMap<String, String> result);
    void onReceivePinBlockResponse(HashMap<String, String> result);
    /**
     * LinkedHashMap keeps the order in which the AIDs were put in.
     */
    void onReceiveSelectAIDs(LinkedHashMap<String, String> aids);
    void onReceiveNameConnectedDevice(String mDeviceName);
    void onReceiveSW(String SW);
    void onReceiveDeviceAddress(String BTAddress);
}
