package com.lanmenex.swiffpay.settings;

import android.content.Intent;

import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.adapters.AppConstants.ReaderType;
import com.magtek.mobile.android.scra.MagTekSCRA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The MagTek audio reader, which no screen chooses: a stored setting names it. A JVM of its own,
 * since its reader polls the shared controller for as long as the JVM runs.
 */
@RunWith(RobolectricTestRunner.class)
public class MagTekReaderTest {

    @Test
    public void magTekReadsOncePlugged() throws Exception {
        Main main = ReaderRun.start(() -> MerchantPreferences.setReader("magtek"));
        main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        ReaderPathsTest.connected(ReaderType.magswipeonly);
        ReaderPathsTest.approved(ReaderRun.sale(main, () -> MagTekSCRA.swipe(ReaderPathsTest.TRACK1, ReaderPathsTest.TRACK2)), "DOE/JOHN");
    }
}
