/*
 * Callback contract through which a reader backend returns card data, EMV transaction steps and
 * results, device info, auto-config progress and errors, and raw APDU or power-on responses to the
 * app. Fields declared in an interface are implicitly public static final.
 */
package com.velsafen.sdk;

import com.bbpos.emvswipe.EmvSwipeController;

import java.util.ArrayList;
import java.util.HashMap;

public interface VelsafenReaderInterfaceListener {
	/**
	 * The codes cover 0 to 13 with each value used once; `READER_ERROR` is 1 even though it is
	 * declared last.
	 */
	static final int READER_READY = 0;
	static final int READER_OFF = 2;
	static final int READER_SYNCH = 3;
	static final int READER_TIMEOUT = 4;
	static final int CARD_EXISTS = 5;
	static final int CARD_NOT_EXISTS = 6;
	static final int BBPOS = 7;
	static final int BBPOSError = 8;
	static final int BBPOSBatteryLow = 9;
	static final int CHIP_ERROR = 10;
	static final int FORCE_FALLBACK = 11;
	static final int CARD_BLOCKED = 12;
	static final int READER_COMM_ERROR = 13;
	static final int READER_ERROR = 1;

	public void onReceiveResponseReadCard(HashMap<String, String> cardData);
	public void onReceiveEmvTransactionResult(HashMap<String, String> tlvData, String tlv);
	public void onReceiveRequestTerminalTime();
	public void onReceiveSetAmount();
	public void onReceiveReaderStatus(int status);
	public void onRequestSelectApplication(ArrayList<String> appList);
	public void onRequestServerConnectivity();
	public void onRequestOnlineProcess(HashMap<String, String> tlvData);
	public void onRequestFinalConfirm();
	public void onRequestPinEntry();
	public void onReceiveDeviceInfo(HashMap<String, String> tlvData); 
	public void onAutoConfigCompleted();
	public void onAutoConfigProgressUpdate(double progress);
	/**
	 * The error type is the BBPOS library's `AutoConfigError` enum.
	 */
	public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError);
	public void onRecieveBBPosAPDUCommand(String response);
	public void onReturnPowerOnIccResult(boolean success, String atr, String atrBytes);
	
}
