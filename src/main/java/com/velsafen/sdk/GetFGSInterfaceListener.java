/*
 * Callback that GetFGS calls with the verified FGS message, or with an empty string.
 */
package com.velsafen.sdk;

public interface GetFGSInterfaceListener {
    void onReceiveFGSMessage(String fgsMessage);
}
