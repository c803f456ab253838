package com.bbpos.wisepad;

/** Stand-in for the WisePad SDK's CA public key record (outside library): a type only. */
public class CAPK {
}
