/*
 * Uploads diagnostic bundles to update-server endpoints over HTTPS and lets a running upload be
 * cancelled. On master-tenant startup it builds one pooled client whose TLS trust is a single
 * bundled CA certificate. Each upload then asks UpdateCheckService for the current server URLs and
 * picks one by endpoint type. It encrypts the file on the fly with a fresh AES key wrapped by an
 * RSA public key, and posts it as multipart data. While a post runs it sits in a per-tenant map
 * keyed by request identifier, where abortSending finds it; every access to that map synchronizes
 * on the same object.
 */
package com.company.product.services.home.server;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.home.server.call.CanSendResponse;
import com.company.product.services.home.server.call.EncryptDataChunkResponse;
import com.company.product.services.home.server.call.SendToUpdateServerRequest;
import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.encryption.AesUtils;
import com.company.product.services.util.encryption.RsaUtils;
import com.company.product.services.util.logging.Alerter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CallHomeDialogService implements TenantLifecycleAware {

    /**
     * @see TenantLifecycleRequest
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // The shared client is built once, only when the master tenant starts; other tenants reuse
        // it.
        if (request.isStartup() && request.isMasterTenant()) {
            configureHttpClient();
        }
    }

    /**
     * @see TenantLifecycleRequest
     */
    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Removes the entry the TenantLocal holder keeps for this tenant id, so a disabled
        // tenant's in-flight post map is dropped.
        cachedHttpPostMap.remove(request.getTid());
    }

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private UpdateCheckService updateCheckService;

    /**
     * Assigned only by configureHttpClient; it stays null until the master tenant has started, and
     * an upload made earlier fails with a wrapped NullPointerException.
     */
    private CloseableHttpClient httpUpdateServerClient;

    private void configureHttpClient() throws Exception {
        X509Certificate caCert;
        // The CA certificate is read from the classpath through the context class loader;
        // try-with-resources closes the stream once the certificate is parsed.
        try (InputStream caFileStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(CommonConstants.CALL_HOME_PATH_SSL_NAKIVO_CA)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            caCert = (X509Certificate) cf.generateCertificate(caFileStream);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty keystore; a KeyStore must be loaded before
        // setCertificateEntry, which would otherwise throw.
        ks.load(null);
        ks.setCertificateEntry("caCert", caCert);
        // The factory is initialized from a keystore holding only the bundled CA, so server chains
        // are accepted only if they lead to that certificate.
        tmf.init(ks);
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

        TrustManager[] tms = tmf.getTrustManagers();
        // Only the first trust manager from the factory is used, and the null key managers mean no
        // client certificate is offered.
        sslContext.init(null, new TrustManager[]{tms[0]}, null);
        // Connections are limited to TLS 1.2, with cipher suites left at their defaults through
        // the null argument.
        SSLConnectionSocketFactory sslsf =
            new SSLConnectionSocketFactory(
                sslContext,
                new String[]{"TLSv1.2"},
                null,
                new NoopHostnameVerifier()
            );

        // https goes through the custom socket factory; plain http is registered as well, so an
        // http target URL is posted without TLS, though the payload itself is still AES-encrypted.
        PoolingHttpClientConnectionManager cm =
            new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sslsf)
                    .build()
            );
        // At most 20 pooled connections overall and 10 to any single route, shared by all tenants'
        // uploads.
        cm.setMaxTotal(20);
        cm.setDefaultMaxPerRoute(10);
        httpUpdateServerClient = HttpClients.custom().setConnectionManager(cm).build();
    }

    /**
     * Encrypts the data with a fresh AES key and returns it together with the RSA-encrypted key, both Base64-encoded.
     */
    public EncryptDataChunkResponse encryptDataChunk(byte[] data)
        throws UpdateServerDialogServiceException {
        try {
            // Each call gets its own AES cipher and raw key; the key is returned only in
            // RSA-encrypted form, so reading the data needs the matching private key.
            Pair<Cipher, byte[]> aesData = AesUtils.getCipherEncrypt();
            byte[] encryptedPassword = RsaUtils.encrypt(
                aesData.getTwo(),
                "ssl/product-update/SupportBundleKey-Public.pem"
            );
            // doFinal encrypts the whole array at once, so plaintext and ciphertext are both in
            // memory; any failure, including RSA key loading, comes back as
            // UpdateServerDialogServiceException.
            byte[] encryptedData = aesData.getOne().doFinal(data);

            String encodedData = Base64.encodeBase64String(encryptedData);
            String encodedKey = Base64.encodeBase64String(encryptedPassword);
            return new EncryptDataChunkResponse(encodedData, encodedKey);
        } catch (Throwable t) {
            throw new UpdateServerDialogServiceException(t);
        }
    }

    /**
     * Always reports that sending is allowed, with no reason attached.
     */
    public CanSendResponse canSendFiles() {
        return new CanSendResponse(true, null);
    }

    /**
     * Streams the AES-encrypted file to the URL of the request's endpoint type. While the request runs it can be
     * cancelled through {@link #abortSending(String)}.
     */
    public void sendToUpdateServer(
        SendToUpdateServerRequest request) throws UpdateServerDialogServiceException, SignatureNotValidException {
        // Declared outside the try so the finally block can release whatever was created before a
        // failure.
        HttpPost httpPost = null;
        CloseableHttpResponse response = null;
        HttpEntity responseEntity = null;
        CipherInputStream cipherInputStream = null;
        try {
            // Fails if no connection is made within 20 seconds or if the socket stays idle for 120
            // seconds during the transfer.
            RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(20000)
                .setSocketTimeout(120000)
                .build();

            // The update info is served from UpdateCheckService's 15-second cache when fresh; a
            // bad signature there propagates as SignatureNotValidException instead of being
            // wrapped.
            ProductUpdateCheckResponse updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
            String targetUrl = detectTargetUrl(
                request.getEndpointType(),
                updateCheckResponse
            );
            // A null URL means the update info carries no address for this endpoint type; the
            // exception thrown here is wrapped by the generic catch below like any other failure.
            if (Objects.isNull(targetUrl)) {
                String text = Lang.get("services.call.home.event.unable.target.url");
                throw new UpdateServerUnableUrlException(text);
            }

            httpPost = new HttpPost(targetUrl);
            httpPost.setConfig(requestConfig);

            Pair<Cipher, byte[]> aesData = AesUtils.getCipherEncrypt();
            byte[] encryptedPassword = RsaUtils.encrypt(
                aesData.getTwo(),
                "ssl/product-update/SupportBundleKey-Public.pem"
            );

            // The file is encrypted as it is read, so a large bundle is never held in memory
            // whole; the stream, and the file stream under it, is closed in finally.
            cipherInputStream = new CipherInputStream(Files.newInputStream(request.getFile().toPath()), aesData.getOne());
            InputStreamBody streamBody = new InputStreamBody(
                cipherInputStream,
                request.getFile().getName()
            );

            // The RSA-wrapped AES key goes in the text part named key and the ciphertext in the
            // part named file.
            HttpEntity reqEntity = MultipartEntityBuilder.create()
                .addPart("key", new StringBody(Base64.encodeBase64String(encryptedPassword), ContentType.TEXT_PLAIN))
                .addPart("file", streamBody)
                .setLaxMode()
                .build();
            httpPost.setEntity(reqEntity);

            // Registered before execute so abortSending can find the post for the whole transfer;
            // a second upload with the same identifier replaces the first entry.
            synchronized (cachedHttpPostMap) {
                cachedHttpPostMap.get().put(request.getIdentifier(), httpPost);
            }

            try {
                response = httpUpdateServerClient.execute(httpPost);
            } finally {
                // Removed in finally so a failed or aborted post never stays reachable; an abort
                // arriving after this point finds nothing and does nothing.
                synchronized (cachedHttpPostMap) {
                    cachedHttpPostMap.get().remove(request.getIdentifier());
                }
            }

            responseEntity = response.getEntity();
            // Any status other than 200 is a failure; the pattern prints the code without
            // grouping, so 503 with phrase Service Unavailable gives "503: Service Unavailable".
            // Being thrown inside the try, it reaches the caller wrapped in a second
            // UpdateServerDialogServiceException.
            if (response.getStatusLine().getStatusCode() != 200) {
                String reason = MessageFormat.format(
                    "{0,number,#####}: {1}",
                    response.getStatusLine().getStatusCode(),
                    response.getStatusLine().getReasonPhrase()
                );
                throw new UpdateServerDialogServiceException(reason);
            }
        } catch (SignatureNotValidException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new UpdateServerDialogServiceException(t);
        } finally {
            // Cleanup runs in this order whatever happened: encrypted stream, unread response
            // body, response, then request reset. Errors here are logged or ignored so they do not
            // replace the exception already in flight.
            if (cipherInputStream != null) {
                try {
                    cipherInputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (responseEntity != null) {
                try {
                    EntityUtils.consume(responseEntity);
                } catch (Exception ex) {
                    alerter.error(ex);
                }
            }
            if (response != null) {
                try {
                    response.close();
                } catch (Exception ex) {
                    alerter.error(ex);
                }
            }
            if (httpPost != null) {
                try {
                    httpPost.reset();
                } catch (Exception ex) {
                    alerter.error(ex);
                }
            }
        }
    }

    /**
     * Maps the endpoint type to the matching URL from the update info; the result is null when
     * that URL is absent, and a null type fails with NullPointerException at the switch.
     */
    private String detectTargetUrl(
        SendToUpdateServerRequest.ENDPOINT_TYPE endpointType,
        ProductUpdateCheckResponse updateCheckResponse
    ) {
        String targetUrl;
        switch (endpointType) {
            case SUPPORT_BUNDLE: {
                targetUrl = updateCheckResponse.getUpdateServerUrl();
                break;
            }
            case CRM_BUNDLE: {
                targetUrl = updateCheckResponse.getCrmServerUrl();
                break;
            }
            case EVENT_BUNDLE: {
                targetUrl = updateCheckResponse.getEventServerUrl();
                break;
            }
            case PRODUCT_USAGE_BUNDLE: {
                targetUrl = updateCheckResponse.getProductUsageServerUrl();
                break;
            }
            // Reached only by an enum constant without a case here; it is reported as unsupported
            // rather than yielding a URL.
            default: {
                throw new FeatureNotSupportedException(
                    "unsupported endpoint type: " + endpointType
                );
            }
        }
        return targetUrl;
    }

    /**
     * Per-tenant map from request identifier to the post currently executing. HashMap is not
     * thread-safe, so every access synchronizes on this TenantLocal object, one lock shared by all
     * tenants.
     */
    private final TenantLocal<Map<String, HttpPost>> cachedHttpPostMap
        = new TenantLocal<Map<String, HttpPost>>() {
        @Override
        protected Map<String, HttpPost> initialValue() {
            // Supplies a small empty map the first time a tenant uses the holder.
            return new HashMap<>(2);
        }
    };

    /**
     * Cancels the running post for the identifier, making its blocked execute call fail so
     * sendToUpdateServer throws; an unknown or already finished identifier does nothing.
     */
    public void abortSending(String identifier) {
        boolean aborted = false;
        synchronized (cachedHttpPostMap) {
            HttpPost httpPost = cachedHttpPostMap.get().get(identifier);
            if (httpPost != null) {
                httpPost.abort();
                aborted = true;
            }
        }
        // Logged outside the lock, and only when a post was actually aborted.
        if (aborted) {
            alerter.l7info("services.call.home.event.aborting.send", identifier);
        }
    }
}
