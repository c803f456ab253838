// Stand-in for the Android support library's FragmentManager (outside library): the host activity's
// platform fragment manager.
package android.support.v4.app;

import android.app.Activity;

public class FragmentManager {
    private final Activity activity;

    public FragmentManager(Activity activity) {
        this.activity = activity;
    }

    /** beginTransaction() */
    public s a() {
        return new s(activity, activity.getFragmentManager().beginTransaction());
    }
}
