// Stand-in for the Android support library's ActionBar (outside library; the app calls it under
// obfuscated member names): hands each call on to the platform action bar.
package android.support.v7.app;

import android.view.View;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** setElevation */
    public void a(float elevation) {
        bar.setElevation(elevation);
    }

    /** setCustomView(layout) */
    public void a(int layout) {
        bar.setCustomView(layout);
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setDisplayShowCustomEnabled(true) */
    public void a() {
        bar.setDisplayShowCustomEnabled(true);
    }

    /** setHomeButtonEnabled(true) */
    public void b() {
        bar.setHomeButtonEnabled(true);
    }

    /** setDisplayOptions */
    public void b(int options) {
        bar.setDisplayOptions(options);
    }

    /** setDisplayShowTitleEnabled(false) */
    public void c() {
        bar.setDisplayShowTitleEnabled(false);
    }

    /** setHomeAsUpIndicator(drawable) */
    public void c(int drawable) {
        bar.setHomeAsUpIndicator(drawable);
    }

    /** getCustomView() */
    public View d() {
        return bar.getCustomView();
    }

    /** hide() */
    public void f() {
        bar.hide();
    }
}
