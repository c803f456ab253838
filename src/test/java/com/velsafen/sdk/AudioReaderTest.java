package com.velsafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bbpos.emvswipe.EmvSwipeController;
import com.magtek.mobile.android.scra.MagTekSCRA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import IDTech.MSR.uniMag.uniMagReader;

/** The uniMag and MagTek audio-jack readers, chosen by name through VelsafenReader, read a swipe. */
@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest implements VelsafenReaderInterfaceListener {

    static final String TRACK1 = "%B4761739001010010^DOE/JOHN^27121010000000000000?";
    static final String TRACK2 = ";4761739001010010=27121010000000000000?";
    final List<Object> heard = new CopyOnWriteArrayList<Object>();
    Activity activity;
    VelsafenReader reader;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshSdk();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        GlobalVariable.readerSupportList.add("unimag");
    }

    /** Waits for the listener to hear the value, or a card map when value is null. */
    private HashMap<?, ?> await(Object value) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object o : heard) {
                if (value == null ? o instanceof HashMap : o.equals(value)) {
                    heard.remove(o);
                    return value == null ? (HashMap<?, ?>) o : null;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(heard + " lacks " + value);
    }

    @Test
    public void uniMagSwipeLandsInVelsafenData() throws Exception {
        uniMagReader.swipe = new String[] { TRACK1, TRACK2 };
        reader = new VelsafenReader(activity, this, "unimag");
        reader.registerListen("unimag");
        await(READER_READY);
        reader.startSwipeCard("unimag");
        HashMap<?, ?> card = await(null);
        assertEquals("DOE/JOHN", card.get("ccname"));
        assertEquals("12", card.get("expiry_mm"));
        assertEquals("ffff9876543210e00004", VelsafenData.getInstance().ksn);
        assertTrue(VelsafenData.getInstance().cipher_text.startsWith(Helper.StringtoHex(TRACK1 + TRACK2)));
    }

    @Test
    public void magTekSwipeLandsInVelsafenData() throws Exception {
        reader = new VelsafenReader(activity, this, "magtek");
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        await(READER_READY);
        MagTekSCRA.swipe(TRACK1, TRACK2);
        HashMap<?, ?> card = await(null);
        assertEquals("DOE/JOHN", card.get("ccname"));
        assertEquals("4761xxxxxxxx0010", VelsafenData.getInstance().ccnum_masked);
        assertEquals(Helper.StringtoHex(TRACK1 + TRACK2).toUpperCase(), VelsafenData.getInstance().cipher_text);
    }

    public void onReceiveReaderStatus(int status) { heard.add(status); }
    public void onReceiveResponseReadCard(HashMap<String, String> cardData) { heard.add(cardData); }
    public void onReceiveEmvTransactionResult(HashMap<String, String> tlvData, String tlv) { heard.add(tlvData); }
    public void onReceiveSetAmount() { }
    public void onRequestFinalConfirm() { }
    public void onRequestOnlineProcess(HashMap<String, String> tlvData) { }
    public void onReceiveRequestTerminalTime() { }
    public void onRequestSelectApplication(ArrayList<String> appList) { }
    public void onRequestServerConnectivity() { }
    public void onRequestPinEntry() { }
    public void onReceiveDeviceInfo(HashMap<String, String> tlvData) { }
    public void onAutoConfigCompleted() { }
    public void onAutoConfigProgressUpdate(double progress) { }
    public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) { }
    public void onRecieveBBPosAPDUCommand(String response) { }
    public void onReturnPowerOnIccResult(boolean success, String atr, String atrBytes) { }
}
