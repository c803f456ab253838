/*
 * Host shim for runs and tests under Robolectric (registered in robolectric.properties), not part of
 * the gateway: the platform's SSLCertificateSocketFactory casts its sockets to Android's own build
 * of Conscrypt, which the JVM does not have. This opens the socket with the JVM's default TLS
 * factory (default trust, as the platform's) and, for a secure factory such as getDefault(0),
 * verifies the host name with the platform's own verifyHostname.
 */
package com.velsafen.gateway;

import android.net.SSLCertificateSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {
    @RealObject private SSLCertificateSocketFactory real;

    @Implementation
    protected Socket createSocket(String host, int port) throws IOException {
        Socket s = SSLSocketFactory.getDefault().createSocket(host, port);
        if ((Boolean) ReflectionHelpers.getField(real, "mSecure")) SSLCertificateSocketFactory.verifyHostname(s, host);
        return s;
    }
}
