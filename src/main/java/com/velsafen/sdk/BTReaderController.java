/*
 * Contract for a reader session: reader bytes, parsed server replies, errors and a start call.
 */
package com.velsafen.sdk;

import java.util.HashMap;

public interface BTReaderController {

    public void onReceiveReaderData(byte[] message);

    public void onReceiveServerData(final HashMap<String, String> server_response);

    public void onReceiveError();

    public void start();
}
