package devices;

/**
 * Stand-in for the GoldenSeed audio-jack swipe reader (a device): the sound it sends into the
 * phone's microphone input, 44100 samples a second, that com.norlalin.mobilereader decodes. It is
 * silent until a run or test swipes a card; then it plays a preamble of short half-waves, a
 * longer sync half-wave and the frame 02, length, track 1 as read, 03, CRC-8 (polynomial 07):
 * each bit is a long half-wave when it differs from the one before, else short ones, and a very
 * long half-wave ends the frame. Under Robolectric a run or test hands {@link #read} to the
 * shadow AudioRecord as its source.
 */
public class GoldenSeedDevice {

    private static final int SHORT = 11, LONG = 22, SYNC = 21, END = 60, LEVEL = 12000;
    private short[] signal = new short[0];
    private int played;
    private boolean positive;

    public synchronized void swipe(String track1) {
        byte[] t = track1.getBytes();
        byte[] frame = new byte[t.length + 4];
        frame[0] = 2;
        frame[1] = (byte) t.length;
        System.arraycopy(t, 0, frame, 2, t.length);
        frame[frame.length - 2] = 3;
        frame[frame.length - 1] = crc(frame, frame.length - 1);
        short[] out = new short[SHORT * 24 + SYNC + frame.length * 8 * LONG + END];
        int at = 0;
        positive = true;
        for (int i = 0; i < 24; i++) at = half(out, at, SHORT);
        at = half(out, at, SYNC);
        int value = 1, shorts = 1;
        for (byte b : frame) {
            for (int bit = 7; bit >= 0; bit--) {
                if ((b >> bit & 1) == value) {
                    for (int n = shorts >= 1 ? 1 : 2; n > 0; n--) at = half(out, at, SHORT);
                    shorts = 0;
                } else {
                    at = half(out, at, LONG);
                    value ^= 1;
                    shorts = 2;
                }
            }
        }
        at = half(out, at, END);
        signal = java.util.Arrays.copyOf(out, at);
        played = 0;
    }

    private int half(short[] out, int at, int width) {
        for (int i = 0; i < width; i++) out[at + i] = (short) (positive ? LEVEL : -LEVEL);
        positive = !positive;
        return at + width;
    }

    private static byte crc(byte[] data, int length) {
        int c = 0;
        for (int i = 0; i < length; i++) {
            c ^= data[i] & 0xff;
            for (int k = 0; k < 8; k++) c = (c & 0x80) != 0 ? (c << 1 ^ 0x07) & 0xff : c << 1 & 0xff;
        }
        return (byte) c;
    }

    /** The next n samples, in real time: a swiped card's signal, else silence. */
    public int read(short[] buffer, int offset, int n) {
        synchronized (this) {
            for (int i = 0; i < n; i++) buffer[offset + i] = played < signal.length ? signal[played++] : 0;
        }
        try {
            Thread.sleep(n * 1000L / 44100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return n;
    }
}
