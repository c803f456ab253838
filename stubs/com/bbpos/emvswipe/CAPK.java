package com.bbpos.emvswipe;

/** Stand-in for the BBPOS SDK's CA public key record (outside library): a type only. */
public class CAPK {
}
