// Stand-in for the Android support library's LoaderManager and LoaderCallbacks (outside library;
// obfuscated names): one loader per fragment, run by the fragment's platform LoaderManager.
package android.support.v4.app;

import android.content.Loader;
import android.os.Bundle;
import android.support.v4.content.c;

public class x {
    private final android.app.LoaderManager manager;

    x(android.app.LoaderManager manager) {
        this.manager = manager;
    }

    /** restartLoader: a new loader from the callbacks, started while the fragment is */
    public c a(final a_2 callbacks) {
        return (c) manager.restartLoader(0, null, new android.app.LoaderManager.LoaderCallbacks<Object>() {
            @Override
            public Loader<Object> onCreateLoader(int id, Bundle args) {
                return (Loader<Object>) callbacks.d_();
            }

            @Override
            public void onLoadFinished(Loader<Object> loader, Object data) {
                callbacks.a(data);
            }

            @Override
            public void onLoaderReset(Loader<Object> loader) {
                callbacks.e_();
            }
        });
    }

    /** destroyLoader */
    public void a() {
        manager.destroyLoader(0);
    }

    /** LoaderCallbacks */
    public interface a_2 {
        /** onCreateLoader */
        c<?> d_();

        /** onLoadFinished */
        void a(Object data);

        /** onLoaderReset */
        void e_();
    }
}
