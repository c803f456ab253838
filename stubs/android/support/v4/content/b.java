// Stand-in for the Android support library's ContextCompat (outside library; the app calls it under
// this obfuscated name and as ContextCompat, which extends it): the platform's context calls.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Process;

public class b {
    /** getDrawable */
    public static Drawable a(Context context, int id) {
        return context.getDrawable(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
