package com.velsafen.sdk;

import java.util.HashMap;
import java.util.List;

/**
 * To communicate with server, e.g terminal server
 */
public interface NetworkTaskInterfaceListener {

    /**
     * NetworkTask sends only codes 3 and 4, both from onPostExecute. The progress callback may
     * arrive on the background thread or the UI thread.
     */
    public static final int NETWORK_CONNECTED = 0;
    public static final int NETWORK_NOT_CONNECTED = 1;
    public static final int NETWORK_TIMEOUT = 2;
    /**
     * Sent when doInBackground failed, including a read timeout or failed handshake. data then
     * holds transaction_message "Unable to connect to the server".
     */
    public static final int NETWORK_CLOSE_WITH_ERROR = 3;
    /**
     * Sent when the server closed the stream normally.
     */
    public static final int NETWORK_CLOSE_AFTER_COMPLETE = 4;

    /**
     * response from server with HashMap data
     *
     * @param nStatus receive network status
     * @param data The key and value corresponding to the server
     */
    public void onReceiveNetworkStatus(int nStatus, HashMap<String, String> data);

    /**
     * get AID list
     *
     * @param list AID list
     */
    public void onReceiveSelectAIDCommand( List<String> list);

    /**
     * response from server to indicate the progress
     *
     * @param ePROGRESS shows the progress when transaction perform in the server
     *
     */
    public void onProgressUpdate(TransactionInterfaceListener.TRANXPROGRESS ePROGRESS);

    /**
     * response from server with the parsed transaction result
     *
     * @param data the key and value in the transaction result
     */
    public void onReceiveParsedTransactionResponse( HashMap<String, String> data);

    /**
     * response from server to indicate the failed verify FGS pin status
     *
     * @param nLastTryCount shows the number of failed attempt
     *
     */
    public void onReceiveFailedVerifyFgsPin( int nLastTryCount );
}
