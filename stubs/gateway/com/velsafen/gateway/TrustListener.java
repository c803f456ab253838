package com.velsafen.gateway;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Test runs: makes the gateway stand-in's CA, and the JVM's trust in it, before any test runs. */
public class TrustListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        GatewayServer.jvmCa();
    }
}
