package com.norlalin.mobilereader;

import android.content.Context;

import java.util.Timer;

import unnamed.NoisyAudioListener;
import unnamed.RecordCallback;
import unnamed.TimeoutTask;

/**
 * Audio-jack swipe reader: powers the reader with a tone on the audio output, records the
 * microphone input while a read is running and decodes the swipe (RecordCallback,
 * SignalDecoder). Results reach the CallInterface given to open(); a read that brings no
 * result within READ_TIMEOUT_MS ends with TIMER_OUT.
 */
public final class MobileReader {

	public enum ReaderStatus { BEGIN_RECEIVE, BUF_OVERFLOW, RECORDER_ERROR, END_RECEIVE, DECODE_ERROR,
		RECEIVE_ERROR, DECODE_OK, DEVICE_PLUGOUT, TIMER_OUT }

	public interface CallInterface {
		void call(ReaderStatus status);
	}

	private static final long READ_TIMEOUT_MS = 30000;

	private final MobileReaderRecorder recorder;
	private final MobileReaderPlayer player;
	private Timer timer;
	private boolean running;
	private boolean opened;
	private CallInterface callback;
	private final byte[] dataBuffer = new byte[2048];
	private int decodedLength;

	public MobileReader(Context context) {
		recorder = new MobileReaderRecorder(new RecordCallback(this));
		player = new MobileReaderPlayer(context, new NoisyAudioListener(this));
	}

	/* Powers the reader; false when the audio output cannot be opened */
	public boolean open(final CallInterface cb) {
		// Every status but the start of a signal ends the read, so it also ends its timeout.
		callback = new CallInterface() {
			public void call(ReaderStatus status) {
				if (status != ReaderStatus.BEGIN_RECEIVE)
					cancelTimer();
				cb.call(status);
			}
		};
		opened = player.start();
		return opened;
	}

	public void close() {
		stopRead();
		player.stop();
		opened = false;
	}

	public void startRead() {
		running = true;
		recorder.start();
		cancelTimer();
		timer = new Timer();
		timer.schedule(new TimeoutTask(this), READ_TIMEOUT_MS);
	}

	public void stopRead() {
		running = false;
		recorder.requestStop();
		cancelTimer();
	}

	private synchronized void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void log(String message) {
		MobileReaderRecorder.log("MobileReader: " + message);
	}

	public static boolean isRunning(MobileReader reader) {
		return reader.running;
	}

	public static CallInterface getCallback(MobileReader reader) {
		return reader.callback;
	}

	public static MobileReaderRecorder getRecorder(MobileReader reader) {
		return reader.recorder;
	}

	public static int decodedLength(MobileReader reader) {
		return reader.decodedLength;
	}

	public static void setDecodedLength(MobileReader reader, int length) {
		reader.decodedLength = length;
	}

	public static byte[] getDataBuffer(MobileReader reader) {
		return reader.dataBuffer;
	}

	public static boolean isDeviceOpened(MobileReader reader) {
		return reader.opened;
	}

	public static void setOpened(MobileReader reader, boolean opened) {
		reader.opened = opened;
	}
}
