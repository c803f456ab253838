// Stand-in for the barcode scanner library's overlay (outside library; obfuscated name): shown the
// bounds of each code the scanner finds.
package com.bobekos.bobek.scanner.a;

import android.graphics.Rect;

public interface a_2 {
    void a(Rect bounds);
}
