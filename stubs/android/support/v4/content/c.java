// Stand-in for the Android support library's Loader (outside library; obfuscated name). The app's one
// loader is an AsyncTaskLoader (a_2), so this hands on to the platform's AsyncTaskLoader, which runs
// the load on a background thread and delivers on the main thread.
package android.support.v4.content;

import android.content.AsyncTaskLoader;
import android.content.Context;

public abstract class c<D> extends AsyncTaskLoader<D> {
    /** started */
    protected boolean i;

    public c(Context context) {
        super(context);
    }

    /** forceLoad() */
    public void f() {
        forceLoad();
    }

    @Override
    public void deliverResult(D data) {
        a(data);
    }

    /** deliverResult */
    public void a(Object data) {
        super.deliverResult((D) data);
    }

    @Override
    protected void onStartLoading() {
        i = true;
    }

    @Override
    protected void onStopLoading() {
        i = false;
    }

    @Override
    protected void onReset() {
        i = false;
    }
}
