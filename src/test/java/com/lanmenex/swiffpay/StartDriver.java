package com.lanmenex.swiffpay;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The program's start (README): the gateway stand-in on this machine, SS launched as the launcher
 * launches it, start-up against the gateway; prints the texts the screen shows and writes a PNG
 * under target/. start: SS stops at the developer-ID check, as written. behindLicenceCheck: the
 * same start, then the state a passed check leaves; SS goes on to Main and its drawer opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartDriver {

    @Test
    public void start() throws Exception {
        show("SS", AppRun.launch());
    }

    @Test
    public void behindLicenceCheck() throws Exception {
        AppRun.launch();
        com.lanmenex.swiffpay.activity.Main main = AppRun.behindLicenceCheck();
        show("Main", main);
        main.findViewById(com.lanmenex.kazkom.emv.R.id.title).performClick();
        AppRun.settle();
        show("Main-drawer", main);
    }

    private static void show(String name, Activity screen) throws Exception {
        File png = new File("target/start-" + name + ".png");
        AppRun.screenshot(screen, png);
        System.out.println("== " + name + " shows: " + AppRun.texts(screen) + "\n== picture: " + png);
    }
}
