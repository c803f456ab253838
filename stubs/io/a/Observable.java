// Stand-in for RxJava 2's Observable (outside library; obfuscated member names): a source of items
// (and errors) handed to the consumers subscribed to it until they dispose.
package io.a;

import io.a.b.b;
import io.a.d.e;

public abstract class Observable {
    /** subscribe(onNext, onError) */
    public abstract b a(e onNext, e onError);

    /** observeOn: the consumers are called on the scheduler's thread */
    public Observable a(final Scheduler scheduler) {
        final Observable source = this;
        return new Observable() {
            @Override
            public b a(e onNext, e onError) {
                boolean[] disposed = new boolean[1];
                b upstream = source.a(item -> scheduler.post(() -> { if (!disposed[0]) onNext.a(item); }),
                        error -> scheduler.post(() -> { if (!disposed[0]) onError.a(error); }));
                return () -> { disposed[0] = true; upstream.a(); };
            }
        };
    }
}
