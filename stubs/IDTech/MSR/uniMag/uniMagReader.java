package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the IDTech uniMag (Shuttle) audio-jack swipe reader and its SDK (outside library and
 * device): only the members the code calls. registerListen connects when {@link #plugged};
 * startSwipeCard reads the card a run or test put in {@link #swipe} (tracks 1 and 2) and sends it
 * in the reader's encrypted-swipe frame (masked tracks, then the tracks themselves, not
 * encrypted, then the KSN); with no card the swipe times out. Answers arrive on the main looper.
 */
public class uniMagReader {

    public enum ReaderType { SHUTTLE }

    /** Tracks 1 and 2 of the card swiped after startSwipeCard, or null. */
    public static String[] swipe;
    /** False when no reader is in the audio jack. */
    public static boolean plugged = true;
    private static final byte[] KSN = { (byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0, 4 };
    private final uniMagReaderMsg callback;
    private boolean connected;

    public uniMagReader(uniMagReaderMsg callback, Context context, ReaderType type) {
        this.callback = callback;
    }

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void setVerboseLoggingEnable(boolean enable) { }

    public void setXMLFileNameWithPath(String path) { }

    public boolean loadingConfigurationXMLFile(boolean update) { return true; }

    public void registerListen() {
        if (!plugged || connected) return;
        connected = true;
        post(new Runnable() { public void run() { callback.onReceiveMsgConnected(); } });
    }

    public void unregisterListen() {
        if (!connected) return;
        connected = false;
        post(new Runnable() { public void run() { callback.onReceiveMsgDisconnected(); } });
    }

    public void release() {
        connected = false;
    }

    public void stopSwipeCard() { }

    public void startSwipeCard() {
        if (!connected) return;
        final String[] tracks = swipe;
        post(new Runnable() { public void run() {
            if (tracks == null) callback.onReceiveMsgTimeout("Swipe card timeout.");
            else callback.onReceiveMsgCardData((byte) 1, frame(tracks[0], tracks[1]));
        }});
    }

    /**
     * STX, length (LE), type 0, status, track lengths, masked tracks 1 and 2, both tracks padded to
     * 8 bytes, KSN, LRC and sum over the body, ETX.
     */
    static byte[] frame(String track1, String track2) {
        byte[] m1 = mask(track1).getBytes(), m2 = mask(track2).getBytes(), t = (track1 + track2).getBytes();
        int cipher = (t.length + 7) / 8 * 8;
        byte[] f = new byte[8 + m1.length + m2.length + cipher + KSN.length + 3];
        f[0] = 2;
        f[1] = (byte) (f.length - 6);
        f[2] = (byte) ((f.length - 6) >> 8);
        f[4] = 0x3F;
        f[5] = (byte) m1.length;
        f[6] = (byte) m2.length;
        System.arraycopy(m1, 0, f, 8, m1.length);
        System.arraycopy(m2, 0, f, 8 + m1.length, m2.length);
        System.arraycopy(t, 0, f, 8 + m1.length + m2.length, t.length);
        System.arraycopy(KSN, 0, f, f.length - 13, KSN.length);
        int lrc = 0, sum = 0;
        for (int i = 3; i < f.length - 3; i++) { lrc ^= f[i] & 0xff; sum += f[i] & 0xff; }
        f[f.length - 3] = (byte) lrc;
        f[f.length - 2] = (byte) sum;
        f[f.length - 1] = 3;
        return f;
    }

    /** The PAN keeps its first and last four digits; the rest of the track after the name is masked. */
    private static String mask(String track) {
        boolean t1 = track.startsWith("%");
        String[] f = track.substring(t1 ? 2 : 1).split(t1 ? "\\^" : "=", 2);
        String pan = f[0];
        String masked = (t1 ? "%*" : ";") + pan.substring(0, 4) + pan.substring(4, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4);
        if (!t1) return masked + "=" + f[1].substring(0, 4) + f[1].substring(4).replaceAll("[^?]", "*");
        String[] rest = f[1].split("\\^", 2);
        return masked + "^" + rest[0] + "^" + rest[1].substring(0, 4) + rest[1].substring(4).replaceAll("[^?]", "*");
    }

    public void sendCommandGetSerialNumber() {
        post(new Runnable() { public void run() {
            callback.onReceiveMsgCommandResult(7, new byte[] { 6, 2, 'U', 'M', '0', '1', 3, 0 });
        }});
    }
}
