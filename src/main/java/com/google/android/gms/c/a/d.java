package com.google.android.gms.c.a;

/* Type of b's unused static field */
public interface d {
}
