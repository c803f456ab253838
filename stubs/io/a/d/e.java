// Stand-in for RxJava 2's Consumer (outside library; obfuscated io.a.* names).
package io.a.d;

public interface e {
    /** accept() */
    void a(Object value);
}
