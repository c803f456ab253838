package com.lanmenex.swiffpay.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.lanmenex.swiffpay.AppRun;
import com.lanmenex.swiffpay.activity.HelpDetailA;
import com.lanmenex.swiffpay.activity.Main;
import com.lanmenex.swiffpay.adapters.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Support (help) and About from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        AppRun.launch();
        Main main = AppRun.behindLicenceCheck();
        ReaderRun.drawer(main, 10);
        assertTrue(AppRun.texts(main).containsAll(Arrays.asList("Version", "1.0", "Release", "About")));
        ReaderRun.drawer(main, 9);
        ListView help = main.getFragmentManager().findFragmentByTag(AppConstants.helpTag).getView().findViewById(android.R.id.list);
        help.performItemClick(help.getChildAt(4), 4, 4);
        Activity detail = AppRun.next(main, HelpDetailA.class);
        assertEquals(Arrays.asList("How do I change the reader?", "Open Settings, then Card reader, and choose your reader.", "Card readers"),
                AppRun.texts(detail));
    }
}
