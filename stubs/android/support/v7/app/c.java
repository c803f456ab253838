// Stand-in for the Android support library's AppCompatActivity (outside library; the app calls it under
// this obfuscated name and as AppCompatActivity, which extends it): a platform Activity with the
// platform action bar behind e() and the platform fragment manager behind d().
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class c extends Activity {
    private AppCompatDelegate delegate;

    /** getDelegate() */
    public AppCompatDelegate e() {
        if (delegate == null) delegate = new AppCompatDelegate(this);
        return delegate;
    }

    /** getSupportFragmentManager() */
    public FragmentManager d() {
        return new FragmentManager(this);
    }
}
