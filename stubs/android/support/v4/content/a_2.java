// Stand-in for the Android support library's AsyncTaskLoader (outside library; obfuscated name):
// d() is the load run in the background.
package android.support.v4.content;

import android.content.Context;

public abstract class a_2<D> extends c<D> {
    public a_2(Context context) {
        super(context);
    }

    /** loadInBackground() */
    public abstract D d();

    @Override
    public D loadInBackground() {
        return d();
    }
}
