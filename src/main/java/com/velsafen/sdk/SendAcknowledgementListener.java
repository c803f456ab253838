package com.velsafen.sdk;

import java.util.HashMap;

/**
 * Receives the reply to a transaction acknowledgement as a key/value map.
 */
public interface SendAcknowledgementListener {

	public void onReceiveSendAcknowledgementResult(HashMap<String, String> resultMap);
}
