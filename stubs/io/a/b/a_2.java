// Stand-in for RxJava 2's CompositeDisposable (outside library; obfuscated io.a.* names): disposes
// everything added to it at once.
package io.a.b;

import java.util.ArrayList;
import java.util.List;

public class a_2 implements b {
    private final List<b> disposables = new ArrayList<b>();
    private boolean disposed;

    /** add(): a disposable added after dispose() is disposed at once */
    public boolean a(b disposable) {
        if (disposed) {
            disposable.a();
            return false;
        }
        disposables.add(disposable);
        return true;
    }

    @Override
    public void a() {
        disposed = true;
        for (b disposable : disposables) disposable.a();
        disposables.clear();
    }
}
