/*
 * Declares the key strings of the reader data maps, the reader model identifiers "WP2" and "WPP2",
 * state enums and the callbacks a card-reader client implements. Connection, error and reader
 * states arrive as enum values, while card, EMV online-request and PIN-block data arrive as string
 * maps. Interface fields are implicitly public static final.
 */
package com.velsafen.sdk;

import java.util.ArrayList;
import java.util.HashMap;

public interface WisepadInterfaceListener {

	/**
	 * Some constant names differ from their values, such as CIPHERTEXT holding "encTrack2", so map
	 * entries should be read through these constants.
	 */
	static String KSN = "ksn";
	static String CHECKCARDMODE = "checkCardMode";
	static String EXPIRYDATE = "expiryDate";
	static String CIPHERTEXT = "encTrack2";
	static String MASKEDPAN = "maskedPAN";
	static String NAME = "cardholderName";
	static String TERMINALTIME = "terminalTime";
	static String SERVICECODE = "serviceCode";
	static String WisePad2 = "WP2";
	static String WisePad2Plus = "WPP2";

	public enum TranxMode {
		swipe_insert, contactless
	}

	public enum ConnectionStatus {
		none, connecting, connected
	}

	public enum ErrorStatus {
		none, timeout, insert_swipe_or_tap, insert_swipe, multiple_cards
	}

	public enum ReaderStatus {
		card_not_detected, card_detected, bad_swipe, cancel, chip_error, force_fallback, card_blocked
	}

	public void onReceiveConnectionStatus(WisepadInterfaceListener.ConnectionStatus connectstatus);

	public void onReceiveMagSwipeResponse(HashMap<String, String> data);

	public void onReceiveSelectAIDs(ArrayList<String> aidList);

	public void onReceiveRequestGoOnline(HashMap<String, String> tagList,
			String ksn);

	public void onReceiveErrorStatus(WisepadInterfaceListener.ErrorStatus errorstatus);

	public void onReceiveResponseReader(HashMap<String, String> hashmap);
	
	void onReceiveReaderStatus(WisepadInterfaceListener.ReaderStatus readerstatus);

	/** The PIN block keyed in after requestPinBlock: pin_cipher_text and pin_ksn. */
	void onReceivePinBlockResponse(HashMap<String, String> pinBlock);
}
