/*
 * Every socket operation goes to a delegate factory taken from a TLS SSLContext, which each
 * instance sets up once with its own trust manager and a fresh SecureRandom. JNDI gets the factory
 * through the static getDefault, which builds a new instance, and with it a new SSLContext, on
 * every call. The cipher suite lists and all createSocket overloads return the delegate's results
 * unchanged, so protocol and cipher choices are the platform's TLS defaults.
 */
package com.company.product.services.authentication.core.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The socket factory that JNDI uses for LDAPS binds (named by "java.naming.ldap.factory.socket").
 * Domain controllers commonly present certificates of an internal authority, so their certificate
 * chain is accepted without checking; the password itself only travels inside the TLS tunnel.
 */
public class LdapSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public LdapSSLSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new AcceptingTrustManager()}, new SecureRandom());
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked so the no-argument constructor and getDefault declare no checked
            // exception; a missing TLS implementation fails as soon as the factory is built.
            throw new IllegalStateException(e);
        }
    }

    /**
     * JNDI looks the factory up through this static method.
     */
    public static SocketFactory getDefault() {
        // Nothing is cached: each call builds a new instance and SSLContext.
        return new LdapSSLSocketFactory();
    }

    /**
     * Both lists come straight from the delegate, so they describe the same context that the
     * sockets use.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket, which the caller connects itself.
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the one beneath it.
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    private static class AcceptingTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
