/*
 * Timer task that logs the timeout and, only while the reader's device is marked opened, logs that
 * state and reports TIMER_OUT through the reader's callback.
 */
package unnamed;

import com.norlalin.mobilereader.MobileReader;

import java.util.TimerTask;

public final class TimeoutTask extends TimerTask
{
	final MobileReader reader;

	public TimeoutTask(MobileReader r)
	{
		super();
		reader = r;
	}

	@Override
	public final void run()
	{
		reader.log("++++++++++TIMER_OUT++++++++");
		if (MobileReader.isDeviceOpened(reader))
		{
			reader.log(
					new StringBuilder().append("Device is Opened:").append(MobileReader.isDeviceOpened(reader))
							.toString());
			MobileReader.getCallback(reader).call(MobileReader.ReaderStatus.TIMER_OUT);
		}
	}
}
