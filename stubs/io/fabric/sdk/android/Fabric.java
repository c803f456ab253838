// Stand-in for Fabric (outside crash-reporting service, not served): starting it with kits does
// nothing; no crash is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
