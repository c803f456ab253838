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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import devices.MiuraDevice;

/** A Miura reader on its Bluetooth link reads cards into the code's listener. */
@RunWith(RobolectricTestRunner.class)
public class ReaderMiuraTest implements MiuraInterfaceListener {

    static final String CHIP = "5A0847617390010100105F2008444F452F4A4F484E5F24032712319F34031E0300";
    final List<Integer> states = new ArrayList<Integer>();
    final List<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
    MiuraDevice miura = new MiuraDevice("M010");
    ReaderMiura reader;

    @Before
    public void connect() throws Exception {
        Application app = (Application) SdkTestSupport.freshSdk();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        miura.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        reader = new ReaderMiura(app, this);
        reader.connect(device);
        await(states, MiuraInterfaceListener.STATE_CONNECTED);
    }

    static void await(List<?> list, Object item) throws InterruptedException {
        for (int i = 0; i < 500 && !list.contains(item); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(list + " lacks " + item, list.contains(item));
    }

    HashMap<String, String> next(int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return results.get(count - 1);
    }

    @Test
    public void swipeAndChipReachTheListener() throws Exception {
        assertEquals(ReaderMiura.MIURA_TYPE.M010, reader.SERIES);
        assertEquals("1.55", reader.getFirmwareVersion());

        miura.swipe("%B4761739001010010^DOE/JOHN^27121010000000000000?", ";4761739001010010=27121010000000000000?");
        HashMap<String, String> swipe = next(1);
        assertEquals("2027", swipe.get("expiry_yyyy"));
        assertEquals("12", swipe.get("expiry_mm"));
        assertEquals(Helper.StringtoHex(";4761739001010010=27121010000000000000?").toUpperCase(), swipe.get("cipher_text"));
        assertTrue(swipe.get("ksn").startsWith("FFFF9876543210E"));

        miura.insert(CHIP);
        await(states, MiuraInterfaceListener.STATE_READY);
        reader.startTransaction("10.00", "0", "", "USD", false, false, "pay", false);
        HashMap<String, String> trm = next(2);
        assertEquals(CHIP, trm.get("cipher_text"));
        assertEquals("DOE/JOHN", trm.get("cc_name"));

        reader.continueTransactionAdjusted("1000", "0", "", "USD");
        HashMap<String, String> online = next(3);
        assertEquals("1", online.get("requireSignature"));
        reader.continueTransaction("3030", "", "");
        assertEquals("0", next(4).get("transaction_response_code"));
    }

    @Test
    public void tappedCardGoesOnlineAtOnce() throws Exception {
        reader.startTransaction("10.00", "0", "", "USD", false, false, "pay", true);
        miura.tap(CHIP);
        HashMap<String, String> online = next(1);
        assertEquals("emv_contactless", online.get("mode"));
        assertEquals(CHIP, online.get("cipher_text"));
    }

    @Test
    public void cardErrorsBecomeReaderStates() throws Exception {
        reader.startTransaction("10.00", "0", "", "USD", false, false, "pay", false);
        await(states, MiuraInterfaceListener.STATE_CARD_REMOVED);
        miura.insert("");
        await(states, MiuraInterfaceListener.STATE_FALLBACK_ALLOWED);
        miura.insert(CHIP);
        miura.pin = null;
        HashMap<String, String> request = new HashMap<String, String>();
        request.put("amount", "10.00");
        request.put("currency_code", "USD");
        reader.requestPinBlock(request);
        await(states, MiuraInterfaceListener.STATE_USER_CANCELLED);
    }

    public void onReceiveMiuraStatus(int state) { states.add(state); }
    public void onReceiveMagSwipeResponse(HashMap<String, String> result) { results.add(result); }
    public void onReceiveTRMResponse(HashMap<String, String> result) { results.add(result); }
    public void onReceiveRequestGoOnline(HashMap<String, String> result, String emvData) { results.add(result); }
    public void onReceiveResponseReader(HashMap<String, String> result) { results.add(result); }
    public void onReceivePinBlockResponse(HashMap<String, String> result) { results.add(result); }
    public void onReceiveSelectAIDs(LinkedHashMap<String, String> aids) { }
    public void onReceiveNameConnectedDevice(String name) { }
    public void onReceiveSW(String sw) { }
    public void onReceiveDeviceAddress(String address) { }
}
