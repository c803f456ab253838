package com.velsafen.sdk;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Test set-up: the SDK's singletons outlive a test, so each test starts them anew on its own app. */
public final class SdkTestSupport {
    public static Context freshSdk() throws Exception {
        for (Class<?> c : new Class<?>[]{SettingSDK.class, DBModel.class, PropertyFileSetting.class, VelsafenData.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Context app = RuntimeEnvironment.getApplication();
        PropertyFileSetting.getInstance(app);
        return app;
    }

    static void restartSettings() throws Exception {
        Field f = SettingSDK.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The state a passed developer-ID check leaves: the SDK's initialized flag, developer id and provider. */
    public static void passLicenceCheck(String developerId, String provider) {
        GlobalVariable.developerId = developerId;
        GlobalVariable.providerName = provider;
        GlobalVariable.velsafenSdkInitialized = true;
        VelsafenInterface.getInstance().setProviderNameAndDeveloperId();
    }
}
