package com.velsafen.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norlalin.mobilereader.MobileReader;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Adapts the GoldenSeed audio-jack swipe reader (MobileReader) to the listener: status 0 ready,
 * 1 failure, 2 unplugged, 4 swipe timed out. A swipe arrives either as the reader's encrypted
 * frame (first byte 0x60, kept whole) or as plain track data, and is read like the uniMag's.
 * The reader reports on its recording thread; the listener hears on the main thread.
 */
class ReaderVelsafenGoldenSeed implements MobileReader.CallInterface {
	private VelsafenReaderInterfaceListener callback;
	private MobileReader reader;
	private final Handler main = new Handler(Looper.getMainLooper());

	public ReaderVelsafenGoldenSeed(Context ctx, VelsafenReaderInterfaceListener cb) {
		this.callback = cb;
		this.reader = new MobileReader(ctx);
	}

	/** Opens the reader: it is powered through the audio output and listened to. */
	public void startCallStateService() {
		if (reader.open(this)) {
			callback.onReceiveReaderStatus(0);
		} else {
			callback.onReceiveReaderStatus(1);
		}
	}

	public void endCallStateService() {
		reader.close();
	}

	/** Closes the reader and ends its recorder's threads for good. */
	public void release() {
		reader.close();
		MobileReader.getRecorder(reader).stopAndRelease();
	}

	public void startSwipeCard() {
		reader.startRead();
	}

	public void stopSwipeCard() {
		reader.stopRead();
	}

	@Override
	public void call(final MobileReader.ReaderStatus status) {
		// The decoded swipe is copied now: the reader reuses its buffer.
		final byte[] data = status == MobileReader.ReaderStatus.DECODE_OK
				? Arrays.copyOf(MobileReader.getDataBuffer(reader), MobileReader.decodedLength(reader)) : null;
		main.post(new Runnable() {
			public void run() {
				if (data != null) readCard(data);
				else report(status);
			}
		});
	}

	private void report(MobileReader.ReaderStatus status) {
		switch (status) {
		case DECODE_ERROR:
		case RECEIVE_ERROR:
			HashMap<String, String> error = new HashMap<String, String>();
			error.put("error_message", "Unable to read card");
			callback.onReceiveResponseReadCard(error);
			break;
		case TIMER_OUT:
			callback.onReceiveReaderStatus(4);
			break;
		case DEVICE_PLUGOUT:
			callback.onReceiveReaderStatus(2);
			break;
		case RECORDER_ERROR:
		case BUF_OVERFLOW:
			callback.onReceiveReaderStatus(1);
			break;
		default:
			break;
		}
	}

	private void readCard(byte[] data) {
		VelsafenData sd = VelsafenData.getInstance();
		sd.clear();
		CardReader card = new CardReader();
		boolean encrypted = data.length > 0 && data[0] == 0x60;
		boolean read = encrypted ? card.readEncyrptedData((byte) 1, data) : card.readPlainData((byte) 0, data);
		HashMap<String, String> datamap = new HashMap<String, String>();
		if (read) {
			sd.ccname = card.tokenCCName;
			sd.ccnum_masked = Helper.maskCCNum(card.tokenCCNum);
			sd.ksn = card.ksn;
			sd.cipher_text = card.cipherText;
			sd.expiry_yyyy = card.tokenExpDateYYYY;
			sd.expiry_mm = card.tokenExpDateMM;
			sd.cipher_text_split_length = card.cipherTextSplitLength;
			datamap.put("ccname", sd.ccname);
			datamap.put("ccnum", encrypted ? sd.ccnum_masked : sd.ccnum_clear);
			datamap.put("expiry_yyyy", sd.expiry_yyyy);
			datamap.put("expiry_mm", sd.expiry_mm);
		} else {
			datamap.put("error_message", card.swipeErrorMsg);
		}
		callback.onReceiveResponseReadCard(datamap);
	}
}
