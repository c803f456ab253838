package com.velsafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bbpos.emvswipe.EmvSwipeController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import devices.GoldenSeedDevice;

/** The GoldenSeed audio-jack reader: a swipe's sound is decoded into VelsafenData, a corrupt one into the reader's error. */
@RunWith(RobolectricTestRunner.class)
public class GoldenSeedReaderTest implements VelsafenReaderInterfaceListener {

    final List<Object> heard = new CopyOnWriteArrayList<Object>();

    @Test
    public void swipeSoundLandsInVelsafenData() throws Exception {
        swipe(false);
        assertEquals(READER_READY, heard.get(0));
        HashMap<?, ?> card = (HashMap<?, ?>) heard.get(1);
        assertEquals("DOE/JOHN", card.get("ccname"));
        assertEquals("4761739001010010", VelsafenData.getInstance().ccnum_clear);
        assertEquals("2027", VelsafenData.getInstance().expiry_yyyy);
    }

    @Test
    public void corruptSwipeSoundIsUnableToReadTheCard() throws Exception {
        swipe(true);
        assertEquals("Unable to read card", ((HashMap<?, ?>) heard.get(1)).get("error_message"));
    }

    /** Released (as Main releases it at destroy), the reader's recorder threads end. */
    @Test
    public void releasedReaderEndsItsRecorderThreads() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        VelsafenReader reader = swipe(false);
        List<Thread> recorder = new ArrayList<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (!before.contains(t.getKey()) && Arrays.toString(t.getValue()).contains("MobileReaderRecorder"))
                recorder.add(t.getKey());
        assertEquals(2, recorder.size());
        reader.release("goldenseed");
        for (Thread t : recorder) {
            t.join(2000);
            assertFalse(t.isAlive());
        }
    }

    /** A card swiped through the reader; `scratched`: some of its sound comes out inverted. */
    VelsafenReader swipe(final boolean scratched) throws Exception {
        Application app = (Application) SdkTestSupport.freshSdk();
        final GoldenSeedDevice device = new GoldenSeedDevice();
        final int[] heardSamples = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                int n = device.read(buffer, offset, size);
                for (int i = offset; scratched && i < offset + n; i++)
                    if (buffer[i] != 0 && ++heardSamples[0] > 2000 && heardSamples[0] % 700 < 30)
                        buffer[i] = (short) -buffer[i];
                return n;
            }
        });
        GlobalVariable.readerSupportList.add("goldenseed");
        VelsafenReader reader = new VelsafenReader(app, this, "goldenseed");
        reader.registerListen("goldenseed");
        reader.startSwipeCard("goldenseed");
        device.swipe("%B4761739001010010^DOE/JOHN^27121010000000000000?");
        for (int i = 0; i < 500 && heard.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reader;
    }

    public void onReceiveReaderStatus(int status) { heard.add(status); }
    public void onReceiveResponseReadCard(HashMap<String, String> cardData) { heard.add(cardData); }
    public void onReceiveEmvTransactionResult(HashMap<String, String> tlvData, String tlv) { }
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
