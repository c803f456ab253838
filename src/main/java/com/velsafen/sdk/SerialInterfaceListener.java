package com.velsafen.sdk;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Callbacks from an ST100-family reader (ReaderST100). onReceiveSerialStatus gets one of the codes
 * below; card data comes through onReceiveRequestGoOnline, the card's applications through
 * onReceiveSelectAIDs and the card's final decision through onReceiveResponseReader.
 */
public interface SerialInterfaceListener {
    int STATE_NONE = 0;
    int STATE_LISTEN = 1;
    int STATE_CONNECTING = 2;
    int STATE_CONNECTED = 3;
    int STATE_TIMEOUT = 6;
    int STATE_CARD_ERROR = 7;
    int STATE_CARD_REMOVED = 8;
    int STATE_CANCEL = 9;
    int STATE_ERROR = 10;
    int STATE_CANCELLED = 11;
    int STATE_INSERT_CARD = 12;
    int STATE_SWIPE_ERROR = 13;
    int STATE_COMMAND_TIMEOUT = 14;
    int STATE_TRANX_NOT_POSSIBLE = 15;
    int STATE_RESTART = 16;

    void onReceiveSerialStatus(int status);
    void onReceiveAPDUResponse(String response);
    void onReceiveStatusResponse(String response);
    void onReceiveRequestGoOnline(HashMap<String, String> result, String emvData);
    void onReceiveResponseReader(HashMap<String, String> result);
    void onReceiveSelectAIDs(LinkedHashMap<String, String> aids);
}
