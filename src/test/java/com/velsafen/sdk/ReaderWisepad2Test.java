package com.velsafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.bbpos.wisepad.WisePadController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A WisePad 2 Plus reads a chip card, goes online and finishes with the issuer's answer. */
@RunWith(RobolectricTestRunner.class)
public class ReaderWisepad2Test implements WisepadInterfaceListener {

    final List<Object> heard = new ArrayList<Object>();

    private Object await(int count) throws InterruptedException {
        for (int i = 0; i < 300 && heard.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return heard.get(count - 1);
    }

    @Test
    public void chipGoesOnlineAndIsApproved() throws Exception {
        // The merchant's currency, as its settings leave it after login.
        Context app = SdkTestSupport.freshSdk();
        new SecurePreferences(app).edit().putString("currency_code", "USD").commit();
        SettingSDK.getInstance(app);
        GlobalVariable.readerSupportList.add("wisepad_2_plus");
        WisePadController.swipe = null;
        WisePadController.chip = "5A0847617390010100105004564953419F3403420300";
        ReaderWisepad2 reader = new ReaderWisepad2(app, "WPP2-0001");
        reader.setListener(this);
        reader.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"));
        assertEquals(ConnectionStatus.connected, await(1));
        reader.startTransaction("1000", "0", "USD", "pay");
        assertEquals(ReaderStatus.card_detected, await(2));
        HashMap<?, ?> online = (HashMap<?, ?>) await(3);
        assertEquals("VISA", online.get("application_label"));
        assertEquals(WisePadController.chip, online.get("cipher_text"));
        reader.continueTransaction("3030", "", "");
        assertEquals("0", ((HashMap<?, ?>) await(4)).get("transaction_response_code"));
    }

    public void onReceiveConnectionStatus(ConnectionStatus status) { heard.add(status); }
    public void onReceiveReaderStatus(ReaderStatus status) { heard.add(status); }
    public void onReceiveRequestGoOnline(HashMap<String, String> tags, String tlv) { heard.add(tags); }
    public void onReceiveResponseReader(HashMap<String, String> result) { heard.add(result); }
    public void onReceiveMagSwipeResponse(HashMap<String, String> data) { heard.add(data); }
    public void onReceiveSelectAIDs(ArrayList<String> aidList) { heard.add(aidList); }
    public void onReceiveErrorStatus(ErrorStatus status) { heard.add(status); }
    public void onReceivePinBlockResponse(HashMap<String, String> pinBlock) { heard.add(pinBlock); }
}
