package com.velsafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bbpos.emvswipe.EmvSwipeController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/** The bbpos audio reader as the app drives it: a swipe and a chip card. */
@RunWith(RobolectricTestRunner.class)
public class BbposReaderTest {
    private final Map<String, Object> heard = new HashMap<String, Object>();

    private VelsafenReader plugIn() throws Exception {
        SdkTestSupport.freshSdk();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalVariable.readerSupportList.add("bbpos");
        VelsafenReaderInterfaceListener listener = (VelsafenReaderInterfaceListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{VelsafenReaderInterfaceListener.class},
                (proxy, method, args) -> {
                    heard.put(method.getName(), args == null ? null : args[0]);
                    return null;
                });
        VelsafenReader reader = new VelsafenReader(screen, listener, "bbpos");
        reader.registerListen("bbpos");
        return reader;
    }

    @Test
    public void aSwipedCardLandsInVelsafenData() throws Exception {
        EmvSwipeController.chip = null;
        EmvSwipeController.swipe = new String[]{"%B4111111111111111^DOE/JOHN^27121010000000000000?",
                ";4111111111111111=27121010000000000000?"};
        plugIn().checkCard("bbpos");
        shadowOf(Looper.getMainLooper()).idle();

        VelsafenData card = VelsafenData.getInstance();
        assertEquals("DOE/JOHN", card.ccname);
        assertEquals("4111xxxxxxxx1111", card.ccnum_masked);
        assertEquals("2027", card.expiry_yyyy);
        assertEquals("12", card.expiry_mm);
        assertEquals("FFFF9876543210E00001", card.ksn);
        assertEquals(Helper.StringtoHex(";4111111111111111=27121010000000000000?").toUpperCase(), card.cipher_text);
        HashMap<?, ?> read = (HashMap<?, ?>) heard.get("onReceiveResponseReadCard");
        assertEquals("101", read.get("service_code"));
        assertEquals("4111xxxxxxxx1111", read.get("ccnum"));
    }

    @Test
    public void aChipCardsTlvIsParsedForTheOnlineRequest() throws Exception {
        EmvSwipeController.swipe = null;
        EmvSwipeController.chip = "9F2608A1B2C3D4E5F60708" + "95050000008000" + "5F20084A4F484E20444F45" + "9B02E800";
        VelsafenReader reader = plugIn();
        reader.checkCard("bbpos");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, heard.get("onReceiveReaderStatus"));

        reader.startEmv("pay");
        shadowOf(Looper.getMainLooper()).idle();
        reader.setAmount("1250", "", "840", EmvSwipeController.TransactionType.GOODS);
        shadowOf(Looper.getMainLooper()).idle();
        reader.sendFinalConfirm(true);
        shadowOf(Looper.getMainLooper()).idle();

        HashMap<?, ?> online = (HashMap<?, ?>) heard.get("onRequestOnlineProcess");
        assertEquals("A1B2C3D4E5F60708", online.get("TC"));
        assertEquals("0000008000", online.get("TVR"));
        assertEquals("E800", online.get("TSI"));
        assertEquals("JOHN DOE", online.get("cc_name"));
        assertEquals("FFFF9876543210E00001", online.get("ksn"));
        assertEquals(EmvSwipeController.chip, online.get("cipher_text"));
    }
}
