/*
 * Drives an ID TECH uniMag reader of type SHUTTLE and translates its uniMagReaderMsg callbacks
 * into integer reader statuses and card-data maps for a VelsafenReaderInterfaceListener. The
 * constructor creates the reader, stops any swipe, registers listening and loads a configuration
 * XML copied out of raw resources. After stopListen, registerListen repeats the register-and-load
 * steps. A card read is decoded by CardReader and stored in the shared VelsafenData singleton, and
 * only the masked fields go to the listener. The reply to the serial-number command sent on
 * connect is stored in GlobalVariable.ReaderSerialNumber.
 */
package com.velsafen.sdk;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;

import java.util.HashMap;

class ReaderVelsafenUnimag implements uniMagReaderMsg {
	private VelsafenReaderInterfaceListener callback;
	private uniMagReader reader;
	private Context context;
	/**
	 * Set on connect and cleared on disconnect, so a disconnect callback reports status 2 at most
	 * once per connection.
	 */
	private boolean isConnected = false;
	/**
	 * Becomes null when the file is missing, and it stays null for later registerListen calls
	 * because loadConfigFile overwrites this field.
	 */
	String fileNameWithPath;

	public ReaderVelsafenUnimag(Context ctx, VelsafenReaderInterfaceListener cb) {
		this.callback = cb;
		this.context = ctx;
		if (reader == null) {
			reader = new uniMagReader(this, this.context,
					uniMagReader.ReaderType.SHUTTLE);
		}
		reader.setVerboseLoggingEnable(true);
		// Any swipe in progress is stopped before the reader starts listening, so a new session
		// does not inherit an active swipe.
		reader.stopSwipeCard();
		reader.registerListen();
		// The XML is copied out of the app's raw resources, and loadConfigFile checks that the
		// resulting path exists.
		fileNameWithPath = Helper.getXMLFileFromRaw(this.context);
		loadConfigFile();
	}

	/**
	 * Pairs with stopListen: it re-registers the reader and reloads the configuration, so the
	 * reader is set up the same way after a stop.
	 */
	public void registerListen() {
		reader.registerListen();
		loadConfigFile();
	}

	private void loadConfigFile() {
		// A missing file is passed to the reader as a null path, not as a path to nothing.
		if (false == Helper.isFileExist(fileNameWithPath)) {
			fileNameWithPath = null;
		}

		reader.setXMLFileNameWithPath(fileNameWithPath); // set
															// configuration
															// file path -
															// necessary
		reader.loadingConfigurationXMLFile(true); // loading configuration file
	}

	/**
	 * The swipe is stopped before the listener is unregistered.
	 */
	public void stopListen() {
		reader.stopSwipeCard();
		reader.unregisterListen();
	}

	public void release() {
		reader.release();
	}

	public void stopSwipeCard() {
		reader.stopSwipeCard();
	}

	public void startSwipeCard() {
		reader.startSwipeCard();
	}

	@Override
	public void onReceiveMsgConnected() {
		// Asks for the serial number as soon as the reader connects. Its reply comes back through
		// onReceiveMsgCommandResult.
		reader.sendCommandGetSerialNumber();
		isConnected = true;
		callback.onReceiveReaderStatus(0);
	}

	@Override
	public void onReceiveMsgDisconnected() {
		// A disconnect that arrives before any connect, or a second one after the first, is
		// ignored.
		if (isConnected) {
			isConnected = false;
			callback.onReceiveReaderStatus(2);
		}
	}

	@Override
	public boolean getUserGrant(int arg0, String arg1) {
		// Grants request types 0, 1, 2 and 4 and refuses every other type. For example, 3 falls to
		// the default case and returns false.
		boolean ret = true;
		switch (arg0) {
		case 0:
		case 1:
		case 2:
			break;
		case 4: 
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	/**
	 * The auto-config, calibration, processing and swipe-prompt callbacks are no-ops, so they send
	 * nothing to the listener.
	 */
	@Override
	public void onReceiveMsgAutoConfigProgress(int arg0) {
	}

	@Override
	public void onReceiveMsgAutoConfigProgress(int arg0, double arg1, String arg2) {
	}	
	@Override
	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters arg0) {
	}

	@Override
	public void onReceiveMsgToCalibrateReader() {
	}

	@Override
	public void onReceiveMsgProcessingCardData() {
	}

	@Override
	public void onReceiveMsgTimeout(String arg0) {
		// A message that contains the phrase anywhere, including at its start, reports status 4.
		// Any other message reports status 1.
		if (arg0.indexOf("Please swipe card again") >= 0) {
			callback.onReceiveReaderStatus(4); // prompt to swipe card again
		} else {
			callback.onReceiveReaderStatus(1); // timeout
		}
	}

	@Override
	public void onReceiveMsgToConnect() {
		callback.onReceiveReaderStatus(3);
	}

	@Override
	public void onReceiveMsgToSwipeCard() {
	}

	@Override
	public void onReceiveMsgFailureInfo(int arg0, String arg1) {
		// Any failure report is given the same status 1 as a timeout, and its code and text are
		// dropped.
		callback.onReceiveReaderStatus(1);
	}

	@Override
	public void onReceiveMsgSDCardDFailed(String devicename) {
		callback.onReceiveReaderStatus(1);
	}

	@Override
	public void onReceiveMsgCardData(byte _flagEncrypted, byte[] _data) {
		VelsafenData sd = VelsafenData.getInstance();
		// The shared VelsafenData is cleared first, so a failed read leaves no earlier card's fields
		// behind.
		sd.clear();
		CardReader temp = new CardReader();
		// Fills temp's token, ksn and cipher fields and returns true on a decoded read. Otherwise
		// it returns false and swipeErrorMsg holds the reason.
		boolean isEncrypted = temp.readEncyrptedData(_flagEncrypted, _data);
		HashMap<String, String> datamap = new HashMap<String, String>();
		if (isEncrypted) {
			sd.ccname = temp.tokenCCName;
			sd.ccnum_masked = Helper.maskCCNum(temp.tokenCCNum);
			sd.ksn = temp.ksn;
			sd.cipher_text = temp.cipherText;
			sd.expiry_yyyy = temp.tokenExpDateYYYY;
			sd.expiry_mm = temp.tokenExpDateMM;
			sd.cipher_text_split_length = temp.cipherTextSplitLength;

			// Only the masked number goes to the listener. The ksn and cipher text stay in
			// VelsafenData.
			datamap.put("ccname", sd.ccname);
			datamap.put("ccnum", sd.ccnum_masked);
			datamap.put("expiry_yyyy", sd.expiry_yyyy);
			datamap.put("expiry_mm", sd.expiry_mm);
		} else {
			// A failed read sends a map with only error_message, and VelsafenData stays cleared.
			datamap.put("error_message", temp.swipeErrorMsg);
		}
		// The listener is called once per swipe, on success or failure alike.
		callback.onReceiveResponseReadCard(datamap);
	}

	@Override
	public void onReceiveMsgCommandResult(int commandID, byte[] serial) {
		// must check first for ACK
		if (serial.length > 1) {
			// An ACK is the two bytes 6 and 0x56. It carries no data, so it is dropped before the
			// command ID is checked.
			if ((6 == serial[0]) && (0x56 == serial[1])) {
				// message is an ACK
				return;
			}
		}

		// 7: get serial number command
		if (commandID == 7) {
			if (serial[0] != 0) {
				// A non-zero reply of one to three bytes is stored as-is, decoded with the
				// platform default charset.
				if (serial.length <= 3) {
					// still allow to go on
					GlobalVariable.ReaderSerialNumber = new String(serial);
				} else {
					if (serial.length > 3) {
						// A longer reply is accepted only when framed as 6, 0x02, payload, 0x03,
						// final byte. Unframed replies leave the stored serial number unchanged.
						if ((6 == serial[0]) && (0x02 == serial[1])
								&& (0x03 == serial[(serial.length - 2)])) {
							// Removes the two header bytes and the two trailing bytes. For an
							// 8-byte reply, len is 4 and bytes 2 to 5 are copied.
							int len = serial.length - 4;
							byte[] confirmedSerial = new byte[len];
							System.arraycopy(serial, 2, confirmedSerial, 0,
									serial.length - 4);
							GlobalVariable.ReaderSerialNumber = new String(
									confirmedSerial); // if array starts and
														// ends with valid byte
														// value
						}
					}
				}
			}
		}
	}
}
