// Stand-in for Play services' Barcode (outside library, not served; obfuscated name): a scanned code.
package com.google.android.gms.f.a;

public class a_2 {
    /** format */
    public int a;
    /** raw value */
    public String c_3;

    public a_2(int format, String rawValue) {
        a = format;
        c_3 = rawValue;
    }
}
