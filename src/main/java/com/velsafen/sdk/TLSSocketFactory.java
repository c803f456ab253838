/*
 * Wraps a default TLS `SSLSocketFactory` and, on each socket its `createSocket` overloads return,
 * turns on every protocol version that socket supports. The delegate is built once in the
 * constructor. Cipher-suite queries pass straight through to it. All five socket-creating
 * overloads go through `enableTLSOnSocket`, so any code that installs this factory gets the
 * widened protocol set on each connection with no further calls.
 */
package com.velsafen.sdk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory internalSSLSocketFactory;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing null key managers, trust managers and random source makes the context fall back
        // to the platform default for each.
        context.init(null, null, null);
        internalSSLSocketFactory = context.getSocketFactory();
    }

    public String[] getDefaultCipherSuites() {
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }

    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already-connected socket `s`; `autoClose` decides whether closing
        // the TLS socket also closes `s`.
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, host, port,autoClose));
    }

    public Socket createSocket(String host, int port) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Any socket that is not an `SSLSocket` is returned unchanged. For an `SSLSocket`, the enabled
     * list is replaced by the full supported list.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            SSLSocket sslSock=(SSLSocket) socket;
            sslSock.setEnabledProtocols(sslSock.getSupportedProtocols());
        }
        return socket;
    }
}
