package com.lanmenex.swiffpay.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bbpos.wisepad.WisePadController;
import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.AppRun;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.ReaderSupportA;
import com.lanmenex.swiffpay.adapters.AppConfig;
import com.lanmenex.swiffpay.adapters.AppConstants.ReaderType;
import com.lanmenex.swiffpay.reader.TransactionController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

import IDTech.MSR.uniMag.uniMagReader;
import devices.GoldenSeedDevice;
import devices.MiuraDevice;
import devices.ST100Device;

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
        assertEquals("unimag", new com.lanmenex.swiffpay.settings.MerchantPreferences(main).reader);
        assertEquals("unimag", TransactionController.getInstance().bbposHandler.readerName);
        choice.finish();
        ReaderRun.drawer(main, 1);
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
        approved(ReaderRun.sale(main, () -> goldenSeed.swipe(TRACK1)), "DOE/JOHN");
    }

    @Test
    public void miuraReadsAChip() throws Exception {
        MiuraDevice miura = new MiuraDevice("M000");
        Main main = ReaderRun.start(() -> ReaderRun.pair("Miura 000", miura::attach));
        connected(ReaderType.miura);
        approved(ReaderRun.sale(main, () -> miura.insert(CHIP), "Credit"), "DOE/JOHN");
    }

    @Test
    public void st100ReadsASwipe() throws Exception {
        ST100Device st100 = new ST100Device("1.0.3");
        Main main = ReaderRun.start(() -> ReaderRun.pair("ST100 0042", st100::attach));
        connected(ReaderType.ST100);
        approved(ReaderRun.sale(main, () -> st100.swipe(TRACK1, TRACK2), "Credit"), "DOE/JOHN");
    }

    /** The gateway asks for the PIN of a card whose service code wants one (120); the WisePad's PIN pad answers. */
    @Test
    public void wisePadSendsThePin() throws Exception {
        Main main = ReaderRun.start(() -> ReaderRun.pair("WP2-0001", null));
        connected(ReaderType.wisepad_2);
        WisePadController.chip = null;
        WisePadController.swipe = new String[]{TRACK1.replace("^2712101", "^2712120"), TRACK2.replace("=2712101", "=2712120")};
        approved(ReaderRun.sale(main, () -> { }), "DOE/JOHN");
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
}
