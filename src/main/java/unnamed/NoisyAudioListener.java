/*
 * Reacts to the player's noisy-audio event: when the reader has a callback, it marks the reader
 * closed and reports DEVICE_PLUGOUT; without a callback nothing changes.
 */
package unnamed;

import com.norlalin.mobilereader.MobileReader;
import com.norlalin.mobilereader.MobileReaderPlayer;

public final class NoisyAudioListener implements MobileReaderPlayer.onNoisyAudioStreamListener
{
	final MobileReader reader;

	public NoisyAudioListener(MobileReader r)
	{
		reader = r;
	}

	@Override
	public final void onReceiver()
	{
		if (MobileReader.getCallback(reader) != null)
		{
			MobileReader.setOpened(reader, false);
			MobileReader.getCallback(reader).call(MobileReader.ReaderStatus.DEVICE_PLUGOUT);
		}
	}
}
