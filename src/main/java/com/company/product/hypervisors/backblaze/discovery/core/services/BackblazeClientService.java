package com.company.product.hypervisors.backblaze.discovery.core.services;

import com.company.product.api.hypervisors.backblaze.inventory.dto.ConnectBackblazeResponseDto;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeClientServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeInsufficientPermissionsException;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeDiscoveryUtils;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.cert.X509Certificate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service to provide Backblaze Client not yet persisted to the DB.
 */
@Service
public class BackblazeClientService {

    /** Alerter object to push l7 events into */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Gets cloudInfo for Backblaze without persisting the discovery item.
     *
     * @param keyId        the key id to authenticate as
     * @param appKey       the secret key to authenticate with
     * @param name         the name of the connection
     * @return the ConnectBackblazeResponseDto with the endpoint certificate details
     * @throws BackblazeClientServiceException if connecting to Backblaze failed
     */
    public ConnectBackblazeResponseDto connect(String keyId, String appKey, String name) throws BackblazeClientServiceException {
        // The catch below alerts every failure with the original throwable, then rethrows a
        // localized message chosen from its root cause.
        try {
            // get jsonObject of account capabilities, determine accessibility and determine endpoint /!\ JUST ACCOUNT INFO (NOT DIRECT TO S3)
            String jsonResult = BackblazeDiscoveryUtils.getBackblazeAccountInfo("https://api.backblazeb2.com/b2api/v2/b2_authorize_account", keyId, appKey);
            // The reply must be a JSON object; anything else makes Gson throw, which the catch
            // reports like any other failure.
            JsonElement element = JsonParser.parseString(jsonResult).getAsJsonObject();
            JsonObject jsonObj = element.getAsJsonObject();

            //  Check if accessible , if not throw InsufficientPermissions exception
            if (!isKeyAccessible(jsonObj)) {
                // Thrown inside the try, so the catch turns it into the insufficient-credentials
                // message.
                throw new BackblazeInsufficientPermissionsException();
            }

            //  Get endpoint and s3Region from JSON String
            Pair<String, String> apiInfo = getApiInfoS3Compatible(jsonObj);
            // The region is not read from its own field; it is cut out of the endpoint host in
            // getApiInfoS3Compatible.
            String endPoint = apiInfo.getOne();
            String region = apiInfo.getTwo();

            //  Get Certificate from Endpoint or IP
            X509Certificate cert = BackblazeDiscoveryUtils.getCertificate(endPoint);

            // check for valid certificate input
            if (cert == null) {
                // Without a certificate the response carries no fields, and availability stays
                // unset.
                return new ConnectBackblazeResponseDto();
            }

            // certificate decoded and it's details being parsed
            String pinnedKey = BackblazeDiscoveryUtils.getPinnedKey(cert);
            String fingerPrint = BackblazeDiscoveryUtils.getFingerprintSha256(cert);

            // initialize response object and set it's values with the recieved account info
            ConnectBackblazeResponseDto responseDto = new ConnectBackblazeResponseDto();

            //  set cert values
            handleCertResponse(responseDto, cert);

            //  set remaining fields, Region and availability
            responseDto.setFingerprint(fingerPrint)
                    .setPinnedKey(pinnedKey)
                    .setRegion(region)
                    .setAvailable(true);

            // Availability is set to true only on this path, after the certificate was read.
            return responseDto;

        } catch (Throwable t) {
            // alert
            alerter.error(t);

            // convert exceptions...
            Throwable rootCause = Utils.getRootCause(t);

            // The checks run in this order and the first match wins; each one looks at the root
            // cause, not the outer throwable.
            if (Utils.isConnectionException(rootCause)) {
                throw new BackblazeClientServiceException(Lang.get("backblaze.event.di.update.failed.internet.connection", name));
            } else if ((rootCause instanceof BackblazeInsufficientPermissionsException) || BackblazeUtils.isInsufficientPermissionsException(rootCause)) {
                throw new BackblazeClientServiceException(Lang.get("backblaze.event.di.update.failed.credentials.insufficient"));
            } else if (BackblazeUtils.isNotAuthorizedException(rootCause)) {
                throw new BackblazeClientServiceException(Lang.get("backblaze.event.di.update.failed.credentials.incorrect"));
            } else {
                // Anything not recognised above gets the generic message with the root cause's
                // description.
                throw new BackblazeClientServiceException(Lang.get("backblaze.event.di.update.failed.other", Utils.getDescription(rootCause)));
            }
        }
    }

    /**
     * Checks if capabilities of the JSON object returned from the authorize-account call match the default capabilities needed for discovery.
     * If they do, discovery can successfully poll information.
     *
     * @param jsonObj the jsonObject storing all the capabilities belonging to the inputted keyPair
     * @return if a keypair is accessible
     */
    private boolean isKeyAccessible(JsonObject jsonObj) {
        if (jsonObj.get("allowed") != null) {
            // create a new gson for formatting, and read the capability json array
            Gson gson = new Gson();
            JsonObject allowedObj = jsonObj.get("allowed").getAsJsonObject();
            JsonArray capArray = allowedObj.get("capabilities").getAsJsonArray();
            // Gson reads the JSON string array as a list of strings, so contains compares by
            // string value.
            List<String> capList = gson.fromJson(capArray, List.class);

            // Every entry of ACCOUNT_CAPABILITIES must appear in the key's list; one absent
            // capability is enough to refuse the key, and extra capabilities are ignored.
            for (String cap: BackblazeConstants.ACCOUNT_CAPABILITIES) {
                // if a keypair does not have a capability discovery needs to function properly, return false
                if (!capList.contains(cap)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Obtains the S3 endpoint and region from JSON object returned from Backblaze B2_authorize_account call
     * @param jsonObj - JsonObject containing requested endpoint & region information
     * @return - String endPoint, String region
     */
    private Pair<String, String> getApiInfoS3Compatible(JsonObject jsonObj) {
        String endPoint = "";
        String region = "";
        if (jsonObj.get("s3ApiUrl") != null) {
            endPoint = jsonObj.get("s3ApiUrl").getAsString();
            region = endPoint.split("\\.")[1];
        }

        // Without s3ApiUrl both endpoint and region stay empty strings.
        return new ImmutablePair<>(endPoint, region);
    }

    /**
     * Copies validity dates, issuer, subject, encoded public key, signature, algorithm name and
     * OID, and version into the response; the version is stored as text.
     */
    private void handleCertResponse(ConnectBackblazeResponseDto responseDto, X509Certificate cert){
        //  Set JSON string returned from reading the values from certificate related fields
        responseDto.setValidFrom(cert.getNotBefore())
                .setValidTo(cert.getNotAfter())
                .setIssuedBy(cert.getIssuerDN().getName())
                .setIssuedFor(cert.getSubjectDN().getName())
                .setPublicKey(cert.getPublicKey().getEncoded())
                .setCertificateSignatureAlgorithm(cert.getSigAlgName())
                .setSignature(cert.getSignature())
                .setVersionNumber(String.valueOf(cert.getVersion()))
                .setSignatureAlgorithmId(cert.getSigAlgOID());
    }
}
