/*
 * Builds Apache HttpClient clients with the given timeouts, reading proxy and related settings
 * from the JVM's system properties.
 */
package com.company.product.utils.web;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * Builds Apache HTTP clients.
 */
public final class HttpClientUtils {

    private HttpClientUtils() {
    }

    /**
     * A client with the timeouts (in milliseconds) that uses the system's proxy settings.
     *
     * @param skipSslVerification true to accept any server certificate and host name, for test
     *                            servers with self-signed certificates
     */
    public static CloseableHttpClient createHttpClient(int connectTimeoutMs, int socketTimeoutMs, int connectionRequestTimeoutMs,
                                                       boolean skipSslVerification) throws GeneralSecurityException {
        // All three timeouts are in milliseconds. The connect timeout covers opening the socket,
        // the socket timeout covers waiting for data, and the connection request timeout covers
        // getting a connection from the pool. In this library 0 means no limit and a negative
        // value means the system default.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectTimeoutMs)
                .setSocketTimeout(socketTimeoutMs)
                .setConnectionRequestTimeout(connectionRequestTimeoutMs)
                .build();
        // useSystemProperties makes the client read settings such as http.proxyHost and
        // https.proxyHost from the JVM.
        HttpClientBuilder builder = HttpClients.custom().useSystemProperties().setDefaultRequestConfig(config);
        if (skipSslVerification) {
            SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build();
            builder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE));
        }
        // The caller owns the client and must close it to release its connections.
        return builder.build();
    }
}
