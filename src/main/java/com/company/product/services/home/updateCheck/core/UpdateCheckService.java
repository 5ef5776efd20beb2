/*
 * Fetches signed update information from the product's update-check URL, verifies it with the
 * license public key and parses it into a ProductUpdateCheckResponse. readProductUpdateInfo caches
 * the parsed result for 15 seconds under a static lock, so callers such as the upload service
 * share one fetch. Each fetch appends the current and previously notified build numbers to the
 * URL, until a successful response lets the current build be stored in settings as notified. The
 * HTTP client is created once after injection, with certificate verification chosen from
 * production mode and a setting.
 */
package com.company.product.services.home.updateCheck.core;

import com.company.product.api.licensing.SigningUtils;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.web.HttpClientUtils;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.text.MessageFormat;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class UpdateCheckService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private LicenseService licenseService;

    /*
     * Sent as the previous build when no build has been reported to the update server yet.
     */
    private static final String DEFAULT_BUILD_NUMBER = "0";

    /**
     * Created once in init and reused by every fetch.
     */
    private CloseableHttpClient httpClient;

    private static final Gson gson = SerializationUtils.getSharedGsonInstance();

    /**
     * Static, so the cache check and refresh are serialized across all instances, and the network
     * fetch runs while it is held.
     */
    private static final Object LOCK = new Object();

    /**
     * Last parsed response and the time it was stored; read and written only under LOCK.
     */
    private ProductUpdateCheckResponse cachedProductUpdateCheckResponse;
    private DateTime cacheTimestamp;

    @PostConstruct
    public void init() throws Exception {
        // The verification choice is made once here, so changing the setting later does not affect
        // this client.
        httpClient = HttpClientUtils.createHttpClient(
            10000,
            60000,
            60000,
            skipSslCertificateVerification()
        );
    }

    /**
     * The license public key is loaded, and SigningUtils returns a validity flag with the payload,
     * which is decoded with the platform default charset. Any error while extracting, including
     * the invalid-flag exception itself, becomes a SignatureNotValidException. Failures loading
     * the key become UpdateCheckServiceException.
     */
    public String readProductUpdateCheckContent(byte[] updateCheckRaw) throws UpdateCheckServiceException, SignatureNotValidException {
        try {
            InputStream publicKeyFileStream = licenseService.openPublicKey();
            int size = publicKeyFileStream.available();
            byte[] key = IOUtils.readFully(publicKeyFileStream, size);
            PublicKey publicKey = licenseService.readPublicKey(key);
            try {
                Pair<Boolean, byte[]> result = SigningUtils.extractBytes(
                    updateCheckRaw,
                    publicKey
                );
                if (!result.getOne()) {
                    throw new SignatureNotValidException(
                        Lang.get("services.read.product.qualified.lead.signature.invalid")
                    );
                }
                return new String(result.getTwo());
            } catch (Throwable t) {
                throw new SignatureNotValidException(t);
            }
        } catch (SignatureNotValidException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new UpdateCheckServiceException(t);
        }
    }

    /**
     * @param fastMode Use fast mode to avoid unnecessary delays (for example, in case of no Internet connection).
     * @return the update check response, cached for 15 seconds
     */
    public ProductUpdateCheckResponse readProductUpdateInfo(boolean fastMode) throws UpdateCheckServiceException, SignatureNotValidException {
        // Example: a result stored at 12:00:00 is returned to calls until 12:00:15, and the next
        // call after that refetches. A failed fetch throws and leaves the previous cache
        // unchanged; fastMode matters only when a fetch happens.
        synchronized (LOCK) {
            if (cachedProductUpdateCheckResponse == null
                || cacheTimestamp == null
                || cacheTimestamp.plusSeconds(15).isBeforeNow()) {
                cachedProductUpdateCheckResponse = readProductUpdateCheckFromServer(fastMode);
                cacheTimestamp = DatetimeUtils.getCurrentDatetime();
            }
            return cachedProductUpdateCheckResponse;
        }
    }

    /**
     * Fetches the signed update info; the current build is reported to the server until it has been stored as
     * notified.
     */
    private ProductUpdateCheckResponse readProductUpdateCheckFromServer(boolean fastMode) throws UpdateCheckServiceException, SignatureNotValidException {
        String updateCheckUrl = VersionService.getProductVersion().getUpdateCheckUrl();
        HttpGet httpGet = null;
        CloseableHttpResponse response = null;
        HttpEntity responseEntity = null;
        try {
            alerter.l7info("services.update.check.run", updateCheckUrl);
            httpGet = new HttpGet(updateCheckUrl);
            // Fast mode swaps in the shorter connect and socket timeouts from CommonConstants.
            RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(fastMode ? CommonConstants.UPDATE_CHECK_CONNECT_FAST_TIMEOUT : CommonConstants.UPDATE_CHECK_CONNECT_TIMEOUT)
                .setSocketTimeout(fastMode ? CommonConstants.UPDATE_CHECK_SOCKET_FAST_TIMEOUT : CommonConstants.UPDATE_CHECK_SOCKET_TIMEOUT)
                .build();
            httpGet.setConfig(requestConfig);
            // The no-cache headers ask intermediaries not to answer from a stored copy, so the
            // request and its build parameters reach the server.
            httpGet.addHeader(new BasicHeader("Pragma", "no-cache"));
            httpGet.addHeader(new BasicHeader("Cache-Control", "no-cache"));

            // May append build parameters to the URI; returns the build it sent, or null if
            // nothing was added.
            String sentBuild = injectBuildNumberIntoUri(httpGet);
            response = httpClient.execute(httpGet);
            responseEntity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != 200) {
                String reason = MessageFormat.format(
                    "{0,number,#####}: {1}",
                    response.getStatusLine().getStatusCode(),
                    response.getStatusLine().getReasonPhrase()
                );
                throw new UpdateCheckServiceException(reason);
            }

            String responseText = responseEntity != null
                ? EntityUtils.toString(responseEntity, StandardCharsets.UTF_8)
                : null;
            if (responseText == null) {
                throw new UpdateCheckServiceException(
                    Lang.get("services.update.check.empty.response")
                );
            }
            // The build is recorded as notified only after a 200 with a body, so a failed request
            // sends the parameters again next time; this happens before the signature is checked.
            if (sentBuild != null) {
                settingsService.setValue("system.product.install.notified.for.build", sentBuild);
            }
            alerter.l7info("services.update.check.run2", responseText);

            // getBytes uses the platform default charset, the same one
            // readProductUpdateCheckContent uses to decode the payload.
            String content = readProductUpdateCheckContent(
                responseText.getBytes()
            );
            return gson.fromJson(
                content,
                ProductUpdateCheckResponse.class
            );
        } catch (SignatureNotValidException | UpdateCheckServiceException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new UpdateCheckServiceException(t);
        } finally {
            // Body consumed, response closed and request reset whatever the outcome; cleanup
            // errors are only logged.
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
            if (httpGet != null) {
                try {
                    httpGet.reset();
                } catch (Exception ex) {
                    alerter.error(ex);
                }
            }
        }
    }

    /**
     * Returns true outside production mode, or in production when the skip setting is true
     * (default false). The setting is read through runAsMasterSystem, and the Boolean is cast to
     * the closure's generic return type.
     */
    private boolean skipSslCertificateVerification() throws Exception {
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Boolean result = !VersionService.isProductionMode()
                    || settingsService.getBooleanValue(
                    "system.product.skip.update.server.ssl.certificate.verification",
                    false
                );
                return (T) result;
            }
        }.runAsMasterSystem();
    }

    /**
     * Adds build and previousBuild only when the stored notified build is empty or differs from
     * the current build, ignoring case. Example: stored A with current B adds
     * build=B&previousBuild=A and returns B; nothing stored sends previousBuild=0; stored B
     * returns null and leaves the URI unchanged.
     */
    private String injectBuildNumberIntoUri(HttpGet httpGet) throws SettingServiceException, URISyntaxException {
        ProductVersion productVersion = VersionService.getProductVersion();
        String buildNum = settingsService.getValue("system.product.install.notified.for.build");
        String previousBuild = StringUtils.isEmpty(buildNum) ? DEFAULT_BUILD_NUMBER : buildNum;
        String currentBuild = productVersion.getBuild();
        String sentBuild = null;
        if (
            StringUtils.isEmpty(buildNum)
                || !buildNum.equalsIgnoreCase(currentBuild)
            ) {
            URIBuilder uriBuilder;
            uriBuilder = new URIBuilder(httpGet.getURI());
            uriBuilder.addParameter("build", currentBuild)
                .addParameter("previousBuild", previousBuild);
            httpGet.setURI(uriBuilder.build());
            sentBuild = currentBuild;
        }
        return sentBuild;
    }

}
