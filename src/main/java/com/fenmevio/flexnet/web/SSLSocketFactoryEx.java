/*
 * Wraps the platform's default TLS socket factory so that each socket it hands out has all the
 * protocols its SSLSocket supports switched on. Every createSocket overload delegates to the
 * wrapped factory and passes the result through enableProtocols, while the cipher suite queries
 * are forwarded unchanged.
 */
package com.fenmevio.flexnet.web;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's TLS socket factory with every protocol it supports enabled, so servers that
 * accept only newer TLS versions are reached on devices that leave those versions off.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {
    private final SSLSocketFactory factory;

    public SSLSocketFactoryEx() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the platform's
        // defaults, so certificates are checked as the system is set up to check them.
        context.init(null, null, null);
        factory = context.getSocketFactory();
    }

    private Socket enableProtocols(Socket socket) {
        // A socket that is not an SSLSocket is returned as it is; only SSL sockets get their
        // protocol list changed.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket; autoClose decides whether closing the TLS socket
        // also closes the one beneath it.
        return enableProtocols(factory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(factory.createSocket(address, port, localAddress, localPort));
    }
}
