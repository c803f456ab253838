package com.magtek.mobile.android.scra;

import android.os.Handler;

/**
 * Stand-in for the MagTek audio-jack swipe reader and its SCRA SDK (outside library and device):
 * only the members the code calls. openDevice connects when {@link #plugged}; a run or test swipes
 * a card with {@link #swipe}, and the reader posts it to the code's Handler (what 3). Tracks are
 * given as read, not encrypted: getTrack1/2 return them as hex.
 */
public class MagTekSCRA {

    /** False when no reader is in the audio jack. */
    public static boolean plugged = true;
    private static MagTekSCRA last;
    private static final String KSN = "FFFF9876543210E00003";
    private final Handler handler;
    private boolean connected;
    private int deviceType;
    private String track1 = "", track2 = "", track1Masked = "";

    public MagTekSCRA(Handler handler) {
        this.handler = handler;
        last = this;
    }

    /** Swipes a card through the reader the code opened last. */
    public static void swipe(String track1, String track2) {
        MagTekSCRA r = last;
        if (r == null || !r.connected) return;
        String[] t1 = track1.replaceAll("[%?]", "").split("\\^");
        String pan = t1[0].substring(1);
        r.track1 = hex(track1);
        r.track2 = hex(track2);
        r.track1Masked = "%B" + pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "0")
                + pan.substring(pan.length() - 4) + "^" + t1[1] + "^" + t1[2].substring(0, 4) + "0000000000000?";
        r.handler.obtainMessage(3, r.track1Masked).sendToTarget();
    }

    private static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes()) b.append(String.format("%02X", c & 0xff));
        return b.toString();
    }

    public boolean isDeviceConnected() { return connected; }

    public void clearBuffers() { track1 = track2 = track1Masked = ""; }

    public int getDeviceType() { return deviceType; }

    public void setDeviceType(int type) { deviceType = type; }

    public void setDeviceID(String id) { }

    public void openDevice() {
        if (!plugged) return;
        connected = true;
        handler.obtainMessage(1, 1, 0).sendToTarget();
    }

    public void closeDevice() {
        if (!connected) return;
        connected = false;
        handler.obtainMessage(1, 0, 0).sendToTarget();
    }

    public void setConfigurationXML(String xml) { }

    public void setConfigurationParams(String params) { }

    public String getTrack1() { return track1; }

    public String getTrack2() { return track2; }

    public String getKSN() { return KSN; }

    public String getTrack1Masked() { return track1Masked; }

    public String getResponseData() { return track1Masked; }

    public String getEncryptionStatus() { return "0000"; }

    public String getSDKVersion() { return "stand-in"; }

    public String getTrackDecodeStatus() { return "000000"; }

    public String getTrack2Masked() { return ""; }

    public String getTrack3Masked() { return ""; }

    public String getTrack3() { return ""; }

    public String getMagnePrint() { return ""; }

    public String getMagnePrintStatus() { return ""; }

    public String getCardIIN() { return ""; }

    public String getCardName() { return ""; }

    public String getCardLast4() { return ""; }

    public String getCardExpDate() { return ""; }

    public String getCardServiceCode() { return ""; }

    public String getCardPANLength() { return ""; }

    public String getDeviceSerial() { return ""; }

    public String getSessionID() { return ""; }
}
