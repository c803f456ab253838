package com.velsafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingSdkTest {

    @Test
    public void settingsOutliveTheInstanceAndShareTheAppsFile() throws Exception {
        Context app = SdkTestSupport.freshSdk();
        SettingSDK setting = SettingSDK.getInstance(app);
        assertFalse(setting.isActivated());
        assertEquals(2, setting.useNonce());
        assertEquals(3, setting.useNonce());
        setting.savePinAndDeviceID("A1B2C3D4", "17");
        setting.saveRef1("Table", "");
        // The app's MerchantPreferences writes the merchant currency through its own instance.
        new SecurePreferences(app).edit().putString("currency_code", "JPY").commit();

        SdkTestSupport.restartSettings();
        setting = SettingSDK.getInstance(app);
        assertTrue(setting.isActivated());
        assertEquals("17", setting.getDeviceID());
        assertEquals("Table", setting.getRef1Name());
        assertEquals(4, setting.useNonce());
        assertEquals("#,##0", setting.getCurrencyFormat(null));
    }
}
