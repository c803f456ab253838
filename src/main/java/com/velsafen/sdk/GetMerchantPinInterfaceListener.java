/*
 * Receives whether GetMerchantPin got a non-blank server reply.
 */
package com.velsafen.sdk;

public abstract interface GetMerchantPinInterfaceListener
{
  public abstract void onReceivePinResult(boolean success);
}
