package com.magtek.mobile.android.scra;

/** Stand-in for the MagTek SCRA SDK's configuration parameter (outside library): fields only. */
public class ConfigParam {
    public String Name, Type, Value;
}
