package com.norlalin.mobilereader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

/**
 * Plays the tone that powers the audio-jack reader, and tells its listener when the audio
 * output becomes noisy (the reader was pulled out).
 */
public final class MobileReaderPlayer {

	public interface onNoisyAudioStreamListener {
		void onReceiver();
	}

	private static final int SAMPLE_RATE = 44100;
	private static final int TONE_HZ = 15000;

	private final Context context;
	private final onNoisyAudioStreamListener listener;
	private volatile AudioTrack track;

	private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
				listener.onReceiver();
		}
	};

	public MobileReaderPlayer(Context context, onNoisyAudioStreamListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/* Starts the tone; false when the audio output cannot be opened */
	public boolean start() {
		stop();
		final short[] tone = new short[SAMPLE_RATE / 10];
		for (int i = 0; i < tone.length; i++)
			tone[i] = (short) (Short.MAX_VALUE * Math.sin(2 * Math.PI * TONE_HZ * i / SAMPLE_RATE));
		final AudioTrack t;
		try {
			t = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, tone.length * 4, AudioTrack.MODE_STREAM);
			t.play();
		} catch (RuntimeException e) {
			return false;
		}
		track = t;
		// Each 100 ms chunk is written half-way through the previous one, so the tone never stops.
		Thread writer = new Thread() {
			public void run() {
				while (track == t) {
					t.write(tone, 0, tone.length);
					SystemClock.sleep(50);
				}
			}
		};
		writer.setDaemon(true);
		writer.start();
		context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		return true;
	}

	public void stop() {
		AudioTrack t = track;
		if (t == null)
			return;
		track = null;
		context.unregisterReceiver(noisyReceiver);
		t.stop();
		t.release();
	}
}
