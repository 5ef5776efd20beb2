/*
 * Static helpers that a single-tenant director uses to reach its MSP over HTTPS. Every call builds
 * a fresh API client through getAdaptorBuilder, whose SSL context depends on whether the MSP
 * certificate file exists at that moment. The two checkRemoteAuthorization forms send credentials
 * and the short product version: one takes them from a connect request, the other from the stored
 * MSP record together with its stored uuids. getAndUpdatePortConnectIfAny uses the second form to
 * keep the stored listening port current.
 */
package com.company.product.services.msp.standalone.core;

import com.company.product.api.services.msp.dto.MspConnectRequest;
import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.direct.client.ExtDirectAdaptorBuilder;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.util.version.VersionService;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Calls of this director (a single tenant) to the API of its MSP.
 */
public final class MspUtils {

    /**
     * The MSP's certificate, stored once the user accepted it.
     */
    private static final String MSP_CERTIFICATE = "tomcat/cert/msp.cert";

    /**
     * A private constructor, because the class holds only static methods.
     */
    private MspUtils() {
    }

    /**
     * A client of the MSP's API. Once the MSP's certificate is stored, only that certificate is
     * trusted. Before (the first connection, which fetches the certificate for the user to
     * accept), any certificate is accepted.
     */
    public static ExtDirectAdaptorBuilder getAdaptorBuilder(String host, int port, int connectTimeout, int socketTimeout) throws Exception {
        // The certificate file is checked on every call, so a newly stored file takes effect with
        // the next client built.
        return new ExtDirectAdaptorBuilder("https://" + host + ":" + port + "/c/router")
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .setSslContext(createSslContext());
    }

    /**
     * Asks the MSP whether it accepts this director with the credentials of the request.
     */
    public static CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(MspConnectRequest request) throws Exception {
        // Uses the same connect and socket timeouts as the stored-MSP form, so both checks wait
        // equally long.
        MultitenancyManagement multitenancyManagement = getAdaptorBuilder(request.getHost(), request.getPort(), 5000, 120000)
                .build(MultitenancyManagement.class);
        // Unlike the stored-MSP form, this request sends no stUuid or tenant uuid, only the
        // username, password and product version.
        return multitenancyManagement.checkRemoteAuthorization(new CheckRemoteTenantAuthorizationRequest()
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setProductVersion(VersionService.getProductVersion().getShortVersion()));
    }

    /**
     * Asks the MSP stored whether it accepts this director, as the tenant it registered.
     */
    public static CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(MSPInfo msp) throws Exception {
        MultitenancyManagement multitenancyManagement = getAdaptorBuilder(msp.getHost(), msp.getPort(), 5000, 120000)
                .build(MultitenancyManagement.class);
        // Besides the stored credentials, this request sends the stored stUuid and tenant uuid.
        return multitenancyManagement.checkRemoteAuthorization(new CheckRemoteTenantAuthorizationRequest()
                .setUsername(msp.getUsername())
                .setPassword(msp.getPassword())
                .setStUuid(msp.getStUuid())
                .setTenantUuid(msp.getUuid())
                .setProductVersion(VersionService.getProductVersion().getShortVersion()));
    }

    /**
     * Asks the MSP which port it listens for directors on and stores it when it changed. Does
     * nothing when no MSP is stored or it does not answer.
     */
    public static void getAndUpdatePortConnectIfAny(MspService mspService) {
        try {
            MSPInfo msp = mspService.getMSP();
            if (msp == null) {
                return;
            }
            CheckRemoteTenantAuthorizationResponseDto response = checkRemoteAuthorization(msp);
            // Updates only on an OK answer that carries a real port different from the stored one.
            // For example, with 4443 stored, an answer of 4444 stores 4444, while an answer of
            // 4443 or -1 changes nothing.
            if (response.isOK() && response.getListeningPort() != -1 && !Integer.valueOf(response.getListeningPort()).equals(msp.getListeningPort())) {
                mspService.updatePortChanged(response.getListeningPort());
            }
        } catch (Throwable t) {
            // the MSP cannot be reached; the port stays as it was
        }
    }

    private static SSLContext createSslContext() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        File certificateFile = new File(MSP_CERTIFICATE);
        if (certificateFile.exists()) {
            X509Certificate certificate;
            try (FileInputStream in = new FileInputStream(certificateFile)) {
                // A file that is not a valid X.509 certificate makes generateCertificate throw,
                // and the exception propagates out of getAdaptorBuilder.
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // load(null) initializes an empty in-memory key store; without it, setCertificateEntry
            // would throw KeyStoreException.
            keyStore.load(null);
            // The alias is only a label inside this in-memory store.
            keyStore.setCertificateEntry("msp", certificate);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            // Null key managers mean this side presents no client certificate, and a null random
            // source makes the default one be used.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        } else {
            sslContext.init(null, new TrustManager[] {new AcceptingTrustManager()}, null);
        }
        return sslContext;
    }

    /**
     * Accepts the certificate of an MSP whose certificate is not stored yet, so it can be fetched.
     */
    private static final class AcceptingTrustManager implements X509TrustManager {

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
