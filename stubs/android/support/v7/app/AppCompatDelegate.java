// Stand-in for the Android support library's AppCompatDelegate (outside library): hands on to the
// activity's platform action bar and options menu.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatDelegate {
    private final Activity activity;

    AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    /** getSupportActionBar() */
    public ActionBar a() {
        return new ActionBar(activity.getActionBar());
    }

    /** invalidateOptionsMenu() */
    public void g() {
        activity.invalidateOptionsMenu();
    }
}
