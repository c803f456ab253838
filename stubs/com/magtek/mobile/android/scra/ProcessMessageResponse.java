package com.magtek.mobile.android.scra;

import java.util.Vector;

/**
 * Stand-in for the MagTek SCRA SDK's web-configuration reply (outside library): fields only; the
 * code reads it in a dump that nothing calls.
 */
public class ProcessMessageResponse {
    public PayloadData Payload;

    public static class PayloadData {
        public Properties StatusCode = new Properties();
        public Vector<SCRAConfiguration> SCRAConfigurations = new Vector<SCRAConfiguration>();
    }

    public static class Properties {
        public String Description = "", Version = "";
        public int Number;

        public Object getProperty(int index) {
            return index == 0 ? Number : index == 1 ? Description : Version;
        }
    }
}
