package com.lanmenex.swiffpay.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.ListView;

import com.bbpos.wisepad.WisePadController;
import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.AppRun;
import com.lanmenex.swiffpay.activity.DVA;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.PaymentReceiptA;
import com.lanmenex.swiffpay.activity.ReaderSupportA;
import com.lanmenex.swiffpay.adapters.AppConfig;
import com.lanmenex.swiffpay.adapters.AppConstants.ReaderType;
import com.lanmenex.swiffpay.reader.TransactionController;
import com.velsafen.sdk.EMVReader;
import com.velsafen.sdk.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import IDTech.MSR.uniMag.uniMagReader;
import devices.GoldenSeedDevice;
import devices.MiuraDevice;
import devices.ST100Device;
import devices.UsbCardReaderDevice;

/** Each reader reads a card through the app to the gateway and the receipt screen. */
@RunWith(RobolectricTestRunner.class)
public class ReaderPathsTest {

    static final String TRACK1 = "%B4761739001010010^DOE/JOHN^27121010000000000000?";
    static final String TRACK2 = ";4761739001010010=27121010000000000000?";
    static final String CHIP = "5A0847617390010100105F2008444F452F4A4F484E5F24032712319F34031E0300";

    static void approved(Intent receipt, String name) {
        assertEquals(Arrays.asList("done", "10.00", name), Arrays.asList(receipt.getStringExtra("status"),
                receipt.getStringExtra("amount"), receipt.getStringExtra("name")));
    }

    static void connected(ReaderType type) {
        AppRun.until(() -> TransactionController.getInstance().deviceType == type, type + " connected");
    }

    @Test
    public void chosenUniMagReadsTheSale() throws Exception {
        Main main = ReaderRun.start(() -> { });
        ReaderRun.drawer(main, 8);
        main.findViewById(R.id.audio_section).performClick();
        Activity choice = AppRun.next(main, ReaderSupportA.class);
        ListView readers = choice.findViewById(R.id.audioreaderlistview);
        assertEquals(Arrays.asList("BBPOS audio reader", "UniMag audio reader", "GoldenSeed audio reader"),
                AppRun.texts(choice).subList(0, 3));
        readers.performItemClick(readers.getChildAt(1), 1, 1);
        assertEquals("unimag", new MerchantPreferences(main).reader);
        assertEquals("unimag", TransactionController.getInstance().bbposHandler.readerName);
        choice.finish();
        connected(ReaderType.magswipeonly);
        uniMagReader.swipe = new String[]{TRACK1, TRACK2};
        approved(ReaderRun.sale(main, () -> { }), "DOE/JOHN");
    }

    @Test
    public void goldenSeedReadsTheSwipeSound() throws Exception {
        GoldenSeedDevice goldenSeed = new GoldenSeedDevice();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                return goldenSeed.read(buffer, offset, size);
            }
        });
        Main main = ReaderRun.start(() -> MerchantPreferences.setReader("goldenseed"));
        connected(ReaderType.magswipeonly);
        Intent receipt = ReaderRun.sale(main, () -> goldenSeed.swipe(TRACK1));
        approved(receipt, "DOE/JOHN");
        assertEquals("VISA", receipt.getStringExtra("card_type"));     // the gateway read the card number
    }

    /** The merchant offers currency conversion (DCC): the chip's currency is EUR (9F42), and the customer pays in EUR. */
    @Test
    public void miuraReadsAChip() throws Exception {
        MiuraDevice miura = new MiuraDevice("M000");
        Main main = ReaderRun.start(() -> {
            ReaderRun.pair("Miura 000", miura::attach);
            AppRun.gateway.firstMerchant().settings.put("DccSupported", true);
        });
        connected(ReaderType.miura);
        Intent receipt = ReaderRun.sale(main, () -> miura.insert(CHIP + "9F42020978"), "Credit", "EUR");
        approved(receipt, "DOE/JOHN");
        assertEquals(Arrays.asList("EUR", "9.48", "1 USD = 0.9476 EUR"), Arrays.asList(receipt.getStringExtra("foreign_currency"),
                receipt.getStringExtra("converted_amount"), receipt.getStringExtra("exchange_rate")));
    }

    @Test
    public void st100ReadsASwipe() throws Exception {
        ST100Device st100 = new ST100Device("1.0.3");
        Main main = ReaderRun.start(() -> ReaderRun.pair("ST100 0042", st100::attach));
        connected(ReaderType.ST100);
        approved(ReaderRun.sale(main, () -> st100.swipe(TRACK1, TRACK2), "Credit"), "DOE/JOHN");
    }

    /**
     * The gateway asks for the PIN of a card whose service code wants one (120); the WisePad's PIN
     * pad answers. The merchant prints receipts (a stored setting): the receipt goes to the WisePad's printer.
     */
    @Test
    public void wisePadSendsThePinAndPrintsTheReceipt() throws Exception {
        Main main = ReaderRun.start(() -> {
            ReaderRun.pair("WP2-0001", null);
            new SecurePreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("printer_enable", true).commit();
        });
        connected(ReaderType.wisepad_2);
        WisePadController.chip = null;
        WisePadController.swipe = new String[]{TRACK1.replace("^2712101", "^2712120"), TRACK2.replace("=2712101", "=2712120")};
        Intent receipt = ReaderRun.sale(main, () -> { });
        approved(receipt, "DOE/JOHN");
        WisePadController.printed.clear();
        Robolectric.buildActivity(PaymentReceiptA.class, receipt).setup();
        AppRun.until(() -> WisePadController.printed.size() > 1, "both copies printed");
        String copies = new String(WisePadController.printed.get(0), StandardCharsets.ISO_8859_1)
                + new String(WisePadController.printed.get(1), StandardCharsets.ISO_8859_1);
        assertTrue(copies.contains(receipt.getStringExtra("transaction_ref")));
    }

    /** Built to start with contactless, the WisePad's first sale is tapped and gives the reader its amount. */
    @Test
    public void wisePadFirstTappedSale() throws Exception {
        AppConfig.getInstance(null).fgsCountTwo = false;
        try {
            Main main = ReaderRun.start(() -> ReaderRun.pair("WP2-0001", null));
            connected(ReaderType.wisepad_2);
            WisePadController.swipe = null;
            WisePadController.chip = "5A0847617390010100105004564953419F3403420300";
            approved(ReaderRun.sale(main, () -> { }), "");
        } finally {
            AppConfig.getInstance(null).fgsCountTwo = true;
        }
    }

    /** The USB reader plugged in starts DVA; with the permission granted, it reads the inserted chip. */
    @Test
    @Config(shadows = UsbReaderLink.class)
    public void usbReaderReadsAChip() throws Exception {
        Main main = ReaderRun.start(() -> { });
        UsbCardReaderDevice reader = new UsbCardReaderDevice();
        UsbDevice usb = UsbReaderLink.plug(reader);
        shadowOf((UsbManager) main.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        Robolectric.buildActivity(DVA.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb)).setup();
        main.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, usb)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        connected(ReaderType.ibank);
        try {
            approved(ReaderRun.sale(main, () -> reader.insert(CHIP)), "DOE/JOHN");
        } finally {
            TransactionController.getInstance().ibankHandler.usbReceiver.cr.stopCheckCardThread();
        }
    }

    /** A USB reader that does not answer the slot-status poll is not taken for one holding a card. */
    @Test
    @Config(shadows = UsbReaderLink.class)
    public void usbReaderThatDoesNotAnswerHoldsNoCard() {
        UsbDevice usb = UsbReaderLink.plug(new UsbCardReaderDevice());
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        EMVReader reader = new EMVReader(RuntimeEnvironment.getApplication(), null);
        reader.setDevice(usb);
        UsbReaderLink.reader = null;
        assertFalse(reader.CheckSlotStatus());
    }
}
