// Stand-in for the Android support library's v4 ActionBarDrawerToggle (outside library; obfuscated
// name): puts the drawer image (the app's drawable "ic_menu") or the theme's up indicator on the
// platform action bar's home button; Main opens and closes the drawer from that button itself.
package android.support.v4.app;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;

public class a_2 implements DrawerLayout.DrawerListener {
    /** the activity */
    public Activity a;
    /** the drawer layout */
    public DrawerLayout b_3;
    /** drawer indicator enabled */
    public boolean c = true;
    /** a custom up indicator was set */
    public boolean d;
    /** up indicator */
    public Drawable e;
    /** drawer image */
    public Drawable f;
    /** drawer image resource */
    public int g;

    public a_2(Activity activity, DrawerLayout drawerLayout) {
        a = activity;
        b_3 = drawerLayout;
        g = activity.getResources().getIdentifier("ic_menu", "drawable", activity.getPackageName());
        e = d();
        f = activity.getDrawable(g);
    }

    /** syncState() */
    public void a() {
        a.getActionBar().setHomeAsUpIndicator(c ? f : e);
    }

    /** the theme's up indicator */
    public Drawable d() {
        TypedArray attributes = a.obtainStyledAttributes(new int[]{android.R.attr.homeAsUpIndicator});
        Drawable indicator = attributes.getDrawable(0);
        attributes.recycle();
        return indicator;
    }
}
