/*
 * Receives the parsed server reply map, or transaction_response_code "-999".
 */
package com.velsafen.sdk;

import java.util.HashMap;

public interface sendSignatureInterfaceListener {
  public void onReceiveSendSignatureResult(HashMap<String, String> results);
}
