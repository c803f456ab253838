// Stand-in for the Android support library's FragmentTransaction (outside library; obfuscated name):
// hands each step on to a platform FragmentTransaction. A fragment added with only a tag is placed in
// the activity's content container, the view with id "content_frame" (Main's sections).
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentTransaction;

public class s {
    private final Activity activity;
    private final FragmentTransaction transaction;

    s(Activity activity, FragmentTransaction transaction) {
        this.activity = activity;
        this.transaction = transaction;
    }

    /** add(fragment, tag) into the content container */
    public s b(i fragment, String tag) {
        fragment.J = tag;
        transaction.add(activity.getResources().getIdentifier("content_frame", "id", activity.getPackageName()), fragment, tag);
        return this;
    }

    /** add(containerViewId, fragment) */
    public s a(int containerViewId, i fragment) {
        transaction.add(containerViewId, fragment);
        return this;
    }

    /** hide */
    public s b(i fragment) {
        transaction.hide(fragment);
        return this;
    }

    /** show */
    public s c(i fragment) {
        transaction.show(fragment);
        return this;
    }

    /** commit */
    public int b() {
        return transaction.commit();
    }
}
