package com.velsafen.sdk;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * STATE_* constants are status codes from 0 (idle) to 5 (no EMV support).
 */
public interface BluetoothInterfaceListener {

	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming
												// connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote
													// device
	public static final int STATE_READY = 4; // bluetooth device is ready to
												// get command
	public static final int STATE_NO_EMV = 5; // not emv supported

	public void onReceiveBTDeviceAddress(final String bt_address);

	public void onReceiveBluetoothStatus(final int status);

	public void onReceiveMagSwipeResponse(final HashMap<String, String> result);

	public void onReceiveNameConnectedDevice(final String deviceName);

	/**
	 * A LinkedHashMap keeps AIDs in insertion order, so listing order follows the order they were
	 * added.
	 */
	public void onReceiveSelectAIDs(LinkedHashMap<String, String> aids);

	public void onReceiveRequestGoOnline(final HashMap<String, String> result, final String mKey);
	
	public void onReceiveBluetoothReaderResponse(final HashMap<String, String> result);
}
