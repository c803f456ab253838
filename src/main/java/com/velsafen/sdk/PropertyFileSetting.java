/*
 * Loads config.properties from the app assets once and exposes its values as public fields through
 * a lazily built shared instance. Missing keys, or a file that cannot be opened, fall back to the
 * defaults given in the constructor.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Handling the properties file
 * Need to put the config.properties file to your App assets folder
 */
class PropertyFileSetting {

    /**
     * Built on the first getInstance call and then reused, so contexts passed later are ignored.
     */
    static PropertyFileSetting instance;
    public boolean isGeoFencingEnable;
    public int firstMaskedDigit;
    public int lastMaskedDigit;
    public String currencyWithoutCents;
    public String countryISOCode;
    public boolean TransactWithoutLocation;
    public int timeout;
    public boolean pinBypass;



    private PropertyFileSetting( Context context )
    {
        AssetManager assetManager = context.getResources().getAssets();
        Properties p = new Properties();
        InputStream in = null;

        try {
            in = assetManager.open("config.properties");
            // An IOException here is only logged, leaving p empty so every field below takes its
            // default.
            p.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // parseBoolean yields true only for "true" in any letter case; other text, such as "yes",
        // gives false.
        this.isGeoFencingEnable = Boolean.parseBoolean(p.getProperty("isGeoFencingEnable", "true"));

        // The property keys differ from the field names. A non-numeric value makes parseInt throw
        // NumberFormatException out of the constructor.
        this.firstMaskedDigit = Integer.parseInt(p.getProperty("FirstMaskDigit", "4"));

        this.lastMaskedDigit = Integer.parseInt(p.getProperty("LastMaskDigit", "4"));

        this.timeout = Integer.parseInt(p.getProperty("Timeout", "70000"));

        this.countryISOCode = p.getProperty("CountryIsoCode", "");

        this.currencyWithoutCents = p.getProperty("CurrencyWithoutCents", "");

        this.TransactWithoutLocation = Boolean.parseBoolean(p.getProperty("TransactWithoutLocation", "false"));

        this.pinBypass = Boolean.parseBoolean(p.getProperty("pinBypass", "false"));

    }

    public static PropertyFileSetting getInstance(Context context)
    {
        if( instance == null )
            instance = new PropertyFileSetting(context);

        return instance;
    }
}
