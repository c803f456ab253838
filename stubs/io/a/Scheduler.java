// Stand-in for RxJava 2's Scheduler (outside library): runs work on a looper's thread.
package io.a;

import android.os.Handler;
import android.os.Looper;

public class Scheduler {
    private final Handler handler;

    public Scheduler(Looper looper) {
        handler = new Handler(looper);
    }

    public void post(Runnable work) {
        handler.post(work);
    }
}
