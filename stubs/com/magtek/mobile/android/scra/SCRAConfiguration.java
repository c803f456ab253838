package com.magtek.mobile.android.scra;

import java.util.Vector;

/** Stand-in for the MagTek SCRA SDK's reader configuration (outside library): fields only. */
public class SCRAConfiguration {
    public ProcessMessageResponse.Properties DeviceInfo = new ProcessMessageResponse.Properties();
    public ProcessMessageResponse.Properties ReaderType = new ProcessMessageResponse.Properties();
    public ProcessMessageResponse.Properties StatusCode = new ProcessMessageResponse.Properties();
    public Vector<ConfigParam> ConfigParams = new Vector<ConfigParam>();
}
