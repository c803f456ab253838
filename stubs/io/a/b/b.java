// Stand-in for RxJava 2's Disposable (outside library; obfuscated io.a.* names).
package io.a.b;

public interface b {
    /** dispose() */
    void a();
}
