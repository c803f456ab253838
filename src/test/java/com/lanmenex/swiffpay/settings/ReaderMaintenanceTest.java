package com.lanmenex.swiffpay.settings;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.AppRun;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.activity.RKIActivity;
import com.lanmenex.swiffpay.activity.RTUActivity;
import com.lanmenex.swiffpay.activity.ReaderSettings;
import com.lanmenex.swiffpay.activity.UpdateReaderA;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import devices.MiuraDevice;
import devices.ST100Device;

/** Settings' reader rows: reader settings, update (RTU) and key injection (RKI) against the gateway. */
@RunWith(RobolectricTestRunner.class)
public class ReaderMaintenanceTest {

    /** Taps a button, confirms the dialog it opens, and waits until the screen shows text. */
    static void confirm(Activity screen, int button, String text) {
        AppRun.until(() -> screen.findViewById(button).isShown(), "the button");
        screen.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        AppRun.until(() -> AppRun.texts(screen).contains(text), text);
    }

    @Test
    public void readerSettingsUpdateAndKeyAnSt100() throws Exception {
        ST100Device st100 = new ST100Device("1.0.2");
        Main main = ReaderRun.start(() -> ReaderRun.pair("ST100 0042", st100::attach));
        ReaderRun.drawer(main, 8);
        main.findViewById(R.id.reader_section).performClick();
        Activity readerSettings = AppRun.next(main, ReaderSettings.class);
        readerSettings.findViewById(R.id.bluetooth_section).performClick();
        Activity update = AppRun.next(readerSettings, UpdateReaderA.class);
        update.findViewById(R.id.rtu_section).performClick();
        Activity rtu = AppRun.next(update, RTUActivity.class);
        AppRun.until(() -> AppRun.texts(rtu).contains("Available version: 1.0.3"), "the gateway's firmware");
        confirm(rtu, R.id.rtu_button, "The firmware is updated. The reader will restart.");
        update.findViewById(R.id.rki_section).performClick();
        confirm(AppRun.next(update, RKIActivity.class), R.id.rki_button, "Key injection successful");
    }

    @Test
    public void settingsKeyAndUpdateAMiura() throws Exception {
        MiuraDevice miura = new MiuraDevice("M000");
        Main main = ReaderRun.start(() -> ReaderRun.pair("Miura 000", miura::attach));
        ReaderRun.drawer(main, 8);
        main.findViewById(R.id.rki_section).performClick();
        confirm(AppRun.next(main, RKIActivity.class), R.id.rki_button, "Key injection successful");
        main.findViewById(R.id.bluetooth_section).performClick();
        Activity rtu = AppRun.next(main, RTUActivity.class);
        AppRun.until(() -> AppRun.texts(rtu).contains("Update available"), "the gateway's configuration");
        confirm(rtu, R.id.rtu_button, "Configuration updated");
    }

    @Test
    public void noReaderConnected() throws Exception {
        Main main = ReaderRun.start(() -> { });
        ReaderRun.drawer(main, 8);
        assertTrue(AppRun.texts(main).containsAll(Arrays.asList("Reader settings", "Card reader", "Update reader", "Remote key injection")));
        main.findViewById(R.id.bluetooth_section).performClick();
        Activity rtu = AppRun.next(main, RTUActivity.class);
        AppRun.settle();
        assertTrue(AppRun.texts(rtu).contains("Connect a Bluetooth reader to check for updates."));
        rtu.findViewById(R.id.reader_none).performClick();
        AppRun.until(() -> AppRun.texts(rtu).contains("No Bluetooth reader is connected."), "the not-connected alert");
    }
}
