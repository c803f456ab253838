package com.velsafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import devices.ST100Device;

/** An ST100-family reader on its Bluetooth link reads cards into the code's listener. */
@RunWith(RobolectricTestRunner.class)
public class ReaderST100Test implements SerialInterfaceListener {

    static final String TRACK1 = "%B4761739001010010^DOE/JOHN^27121010000000000000?";
    final List<Integer> states = new ArrayList<Integer>();
    final List<Object> results = new ArrayList<Object>();
    ST100Device st100 = new ST100Device("1.0.5");
    ReaderST100 reader;

    @Before
    public void connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        st100.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        reader = new ReaderST100(app, this, "MP200-0042");
        reader.connect(device, true);
        ReaderMiuraTest.await(states, STATE_CONNECTED);
        reader.startTransaction("10.00", "0", "", true, "USD", "pay");
    }

    @SuppressWarnings("unchecked")
    <T> T next(int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return (T) results.get(count - 1);
    }

    @Test
    public void swipeGoesOnlineAndAgainWithPin() throws Exception {
        assertEquals(ReaderST100.TYPE.MP200, reader.SERIES);
        assertEquals("1.0.5", reader.getFirmwareVersion());
        st100.swipe(TRACK1, ";4761739001010010=27121010000000000000?");
        HashMap<String, String> swipe = next(1);
        assertEquals("swipe_enc", swipe.get("mode"));
        assertEquals("DOE/JOHN", swipe.get("cc_name"));
        assertTrue(swipe.get("ksn").startsWith("FFFF9876543210F"));

        reader.requestPinBlock(true);
        HashMap<String, String> withPin = next(2);
        assertEquals(swipe.get("cipher_text"), withPin.get("cipher_text"));
        assertEquals("141234FFFFFFFFFF", withPin.get("pin_cipher_text"));
        assertEquals("1", withPin.get("requireSignature"));
    }

    @Test
    public void chipChoosesApplicationAndFinishesOnline() throws Exception {
        st100.insert("9F0607A0000000031010500456495341" + "9F0607A0000000041010500A4D415354455243415244"
                + "9F0606A000000025015004414D4558");    // its AID's digits hold 50, the label's tag
        LinkedHashMap<String, String> aids = next(1);
        assertEquals("{A0000000031010=56495341, A0000000041010=4D415354455243415244, A00000002501=414D4558}", aids.toString());
        reader.selectAIDItem(1);
        HashMap<String, String> online = next(2);
        assertEquals("emv_chip", online.get("mode"));
        reader.continueTransaction("3030", "", "", true);
        assertEquals("0", ((HashMap<String, String>) next(3)).get("transaction_response_code"));
    }

    @Test
    public void cardErrorsBecomeReaderStates() throws Exception {
        st100.swipe(TRACK1, ";4761739001010010=27122010000000000000?");
        ReaderMiuraTest.await(states, STATE_INSERT_CARD);
        reader.startTransaction("10.00", "0", "", true, "USD", "pay");
        st100.insert("");
        ReaderMiuraTest.await(states, STATE_CARD_ERROR);
    }

    public void onReceiveSerialStatus(int status) { states.add(status); }
    public void onReceiveRequestGoOnline(HashMap<String, String> result, String emvData) { results.add(result); }
    public void onReceiveResponseReader(HashMap<String, String> result) { results.add(result); }
    public void onReceiveSelectAIDs(LinkedHashMap<String, String> aids) { results.add(aids); }
    public void onReceiveAPDUResponse(String response) { }
    public void onReceiveStatusResponse(String response) { }
}
