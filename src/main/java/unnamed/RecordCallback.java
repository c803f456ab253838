/*
 * Turns recorder status events into reader statuses for the reader's callback, and on RECEIVE_OK
 * decodes the recorded samples into the reader's data buffer. BEGIN_RECEIVE, BUF_OVERFLOW and the
 * start error are forwarded directly. A successful receive reports END_RECEIVE, decodes the
 * samples up to the recorder's write position, stores the decoded length on the reader, and ends
 * with RECEIVE_ERROR or DECODE_OK. Events that arrive while the reader is not running are dropped.
 */
package unnamed;

import com.norlalin.mobilereader.MobileReader;
import com.norlalin.mobilereader.MobileReaderRecorder;

public final class RecordCallback implements MobileReaderRecorder.CallInterface
{
	final MobileReader reader;

	public RecordCallback(MobileReader r)
	{
		reader = r;
	}

	@Override
	public final void call(MobileReaderRecorder.RecordStatus status)
	{
		if (!MobileReader.isRunning(reader))
		{
			return;
		}
		MobileReader.CallInterface callback = null;
		MobileReader.ReaderStatus readerStatus = null;
		if (MobileReaderRecorder.RecordStatus.BEGIN_RECEIVE == status)
		{
			callback = MobileReader.getCallback(reader);
			readerStatus = MobileReader.ReaderStatus.BEGIN_RECEIVE;
			callback.call(readerStatus);
			return;
		}
		else if (MobileReaderRecorder.RecordStatus.BUF_OVERFLOW == status)
		{
			callback = MobileReader.getCallback(reader);
			readerStatus = MobileReader.ReaderStatus.BUF_OVERFLOW;
			callback.call(readerStatus);
			return;
		}
		else if (MobileReaderRecorder.RecordStatus.RECODER_START_ERROR == status)
		{
			callback = MobileReader.getCallback(reader);
			readerStatus = MobileReader.ReaderStatus.RECORDER_ERROR;
			callback.call(readerStatus);
			return;
		}
		else if (MobileReaderRecorder.RecordStatus.RECEIVE_OK != status)
		{
			return;
		}
		if (MobileReader.getCallback(reader) != null)
		{
			MobileReader.getCallback(reader).call(MobileReader.ReaderStatus.END_RECEIVE);
		}
		short[] samples = MobileReader.getRecorder(reader).getAudioBuffer();
		if (MobileReader.getCallback(reader) == null)
		{
			return;
		}
		if (samples == null)
		{
			callback = MobileReader.getCallback(reader);
			readerStatus = MobileReader.ReaderStatus.DECODE_ERROR;
			callback.call(readerStatus);
			return;
		}
		// The decoder clears and fills up to 2048 bytes of this array, so it must be at least that
		// long.
		byte[] decoded = new byte[2048];
		MobileReader.setDecodedLength(reader,
				SignalDecoder.decodeSignal(samples, MobileReader.getRecorder(reader).writePos, decoded));
		if (MobileReader.decodedLength(reader) <= 0)
		{
			reader.log("Decode Error");
			MobileReader.getCallback(reader).call(MobileReader.ReaderStatus.RECEIVE_ERROR);
			return;
		}
		else
		{
			reader.log("Decode Ok");
			if ((2 == decoded[0])
					&& (3 == decoded[(MobileReader.decodedLength(this.reader) - 2)]))
			{
				// When the length byte equals the total minus four, the two leading and two
				// trailing bytes are stripped. For example, a 10-byte frame with decoded[1] = 6
				// copies bytes 2 to 7 and leaves the stored length at 6.
				if (MobileReader.decodedLength(reader) == (4 + (0xff & decoded[1])))
				{
					MobileReader.setDecodedLength(reader, MobileReader.decodedLength(reader) - 4);
					System.arraycopy(decoded, 2, MobileReader.getDataBuffer(reader), 0,
							MobileReader.decodedLength(reader));
					reader.log("mDeocdeDataLength:" + MobileReader.decodedLength(reader));
				}
				else
				{
					// Otherwise the whole decoded frame is copied, with its first and last bytes
					// kept.
					System.arraycopy(decoded, 0, MobileReader.getDataBuffer(reader), 0,
							MobileReader.decodedLength(reader));
				}
			}
			else
			{
				System.arraycopy(decoded, 0, MobileReader.getDataBuffer(reader), 0,
						MobileReader.decodedLength(reader));
			}
		}
		MobileReader.getCallback(reader).call(MobileReader.ReaderStatus.DECODE_OK);
	}
}
