// Stand-in for RxAndroid's AndroidSchedulers (outside library; obfuscated io.a.* names).
package io.a.a.b;

import android.os.Looper;

import io.a.Scheduler;

public class a_2 {
    /** mainThread() */
    public static Scheduler a() {
        return new Scheduler(Looper.getMainLooper());
    }
}
