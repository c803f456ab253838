package com.magtek.mobile.android.scra;

/** Stand-in for the MagTek SCRA SDK's error (outside library); unchecked, as its callers need. */
public class MTSCRAException extends RuntimeException {
    public MTSCRAException(String message) {
        super(message);
    }
}
