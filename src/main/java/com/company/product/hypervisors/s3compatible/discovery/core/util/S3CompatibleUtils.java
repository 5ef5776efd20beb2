/*
 * Static helpers for S3-compatible endpoints built on the AWS SDK for Java. They pick a default
 * region from an endpoint string, build endpoint addresses and S3 clients, and resolve a host's
 * IP. They also sort SDK exceptions into cases such as forbidden, unauthorized, invalid endpoint,
 * bad certificate or missing object-lock configuration. detectRegionFromException recovers the
 * region named in an AuthorizationHeaderMalformed error. The class holds no state and cannot be
 * instantiated.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.util;

import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;

import org.xml.sax.SAXParseException;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

public final class S3CompatibleUtils {

    private S3CompatibleUtils() { }

    private static final String S3_OBJECT_LOCK_ENABLED_STATUS = "ENABLED";
    /**
     * This value is passed to RetryPolicy.numRetries, so a request may be retried up to seven
     * times after the first attempt.
     */
    private static final int MAX_ERROR_RETRY = 7;

    public static String getDefaultRegion(String endpointStr) {
        // The two domains are tested in order and each region list is scanned in order, so the
        // first contained value wins. An endpoint matching neither domain gets DEFAULT_REGION.
        if (endpointStr.contains(S3CompatibleConstants.DOMAIN_S3_COMPATIBLE.SEAGATE.getValue())) {
            for (String item : S3CompatibleConstants.SEAGATE_REGIONS) {
                if (endpointStr.contains(item)) {
                    return item;
                }
            }
            // A recognised domain with no listed region yields null rather than the default
            // region.
            return null;
        } else if (endpointStr.contains(S3CompatibleConstants.DOMAIN_S3_COMPATIBLE.SYNOLOGYC2.getValue())) {
            for (String item : S3CompatibleConstants.SYNOLOGYC2_REGIONS) {
                if (endpointStr.contains(item)) {
                    // For this domain the result is not the list item itself but the endpoint text
                    // from that item up to the next dot.
                    return extractRegionFromSynologyEndpoint(endpointStr, item);
                }
            }
            return null;
        }
        return S3CompatibleConstants.DEFAULT_REGION;
    }

    static String extractRegionFromSynologyEndpoint(String endpoint, String prefix) {
        int twIndex = endpoint.indexOf(prefix);
        if (twIndex == -1) {
            return null;
        }
        int dotIndex = endpoint.indexOf(".", twIndex);
        if (dotIndex == -1) {
            return null;
        }
        return endpoint.substring(twIndex, dotIndex);
    }

    public static String createEndpointAddress(String region, String endpoint, String bucket) {
        String[] domainArr = endpoint.split("//");
        String domain = domainArr[domainArr.length - 1];
        return "s3://" + domain + "/" + bucket + ";" + region;
    }
    /**
     * Resolves the URL's host with InetAddress.getByName and returns its textual address. A
     * malformed URL or an unresolvable host returns an empty string instead of throwing.
     */
    public static String getPublicIp(String endpoint) {
        try {
            URL endpointUrl = new URL(endpoint);
            InetAddress inetAddress = InetAddress.getByName(endpointUrl.getHost());
            return inetAddress.getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static S3Client createS3Client(String accessKey, String secretAccessKey, String endPoint, String regionId) {
        // The client uses static credentials, the retry limit above, the given endpoint and
        // region, and path-style addressing, which puts the bucket in the URL path rather than the
        // host name.
        return S3Client.builder()
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretAccessKey)))
                .overrideConfiguration(ClientOverrideConfiguration.builder()
                        .retryPolicy(RetryPolicy.builder().numRetries(MAX_ERROR_RETRY).build())
                        .build())
                .endpointOverride(URI.create(endPoint))
                .region(Region.of(regionId))
                .forcePathStyle(true)
                .build();
    }

    /**
     * Matches only an S3Exception whose error code text equals "403 Forbidden", ignoring case.
     * isInsufficientPermissionsS3Exception instead checks the HTTP status of any
     * AwsServiceException.
     */
    public static boolean isForbiddenException(Throwable t) {
        return t instanceof S3Exception
                && ((S3Exception) t).awsErrorDetails() != null
                && ((S3Exception) t).awsErrorDetails().errorCode() != null
                && ((S3Exception) t).awsErrorDetails().errorCode().equalsIgnoreCase("403 Forbidden");
    }

    public static boolean isInsufficientPermissionsS3Exception(Throwable t) {
        if (!(t instanceof AwsServiceException)) {
            return false;
        }
        int statusCode = ((AwsServiceException) t).statusCode();
        return statusCode == 403;
    }

    /**
     * This method and isInsufficientPermissionsException read only the lower-cased message for the
     * response code text, so they apply to any Throwable type.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return t.getMessage().toLowerCase().contains("response code: 401");
    }

    public static boolean isInsufficientPermissionsException(Throwable t) {
        return t.getMessage().toLowerCase().contains("response code: 403");
    }

    /**
     * Returns false when the response or its configuration is absent. Otherwise it returns true
     * only when the object-lock-enabled value equals ENABLED, ignoring case.
     */
    public static boolean isObjectLockSupported(GetObjectLockConfigurationResponse objectLockConfigurationResult) {
        if (objectLockConfigurationResult == null || objectLockConfigurationResult.objectLockConfiguration() == null) {
            return false;
        }
        return S3_OBJECT_LOCK_ENABLED_STATUS.equalsIgnoreCase(objectLockConfigurationResult.objectLockConfiguration().objectLockEnabledAsString());
    }

    /**
     * The error code ObjectLockConfigurationNotFoundError (ignoring case) and HTTP status 404 must
     * both hold.
     */
    public static boolean isObjectLockConfigurationNotFoundException(Throwable t) {
        return t instanceof AwsServiceException
                && ((AwsServiceException) t).awsErrorDetails() != null
                && ((AwsServiceException) t).awsErrorDetails().errorCode() != null
                && ((AwsServiceException) t).awsErrorDetails().errorCode().equalsIgnoreCase("ObjectLockConfigurationNotFoundError")
                && ((AwsServiceException) t).statusCode() == 404;
    }

    /**
     * A SAX parse error, or an AWS service error with status 302 or 404, counts as an invalid
     * endpoint. An ObjectLockConfigurationNotFoundError also has status 404, so it passes this
     * test as well.
     */
    public static boolean isInvalidEndpointException(Throwable t) {
        if (t instanceof SAXParseException) {
            return true;
        }
        return t instanceof AwsServiceException && (((AwsServiceException) t).statusCode() == 302 || ((AwsServiceException) t).statusCode() == 404);
    }

    /**
     * Matches SDK client errors whose lower-cased message contains the certification text.
     */
    public static boolean isInvalidCertificateException(Throwable t) {
        return t instanceof SdkClientException
                && t.getMessage().toLowerCase().contains("unable to find valid certification");
    }

    public static boolean isValidProtocol(String endpoint) {
        return (endpoint.startsWith("http://") || endpoint.startsWith("https://")) && !endpoint.endsWith("/");
    }

    /**
     * Called only by detectRegionFromException. It requires an S3Exception with error code
     * AuthorizationHeaderMalformed, ignoring case, and status 400.
     */
    private static boolean isAuthorizationHeaderMalformedException(Throwable t) {
        return t instanceof S3Exception
                && ((S3Exception) t).awsErrorDetails() != null
                && ((S3Exception) t).awsErrorDetails().errorCode() != null
                && ((S3Exception) t).awsErrorDetails().errorCode().equalsIgnoreCase("AuthorizationHeaderMalformed")
                && ((S3Exception) t).statusCode() == 400;
    }

    /**
     * Returns "US" when the message says it expects 'US'. Otherwise, if the message names
     * defaultRegion as wrong, it takes the expected value from the quote-split message, and
     * returns null in every other case.
     */
    public static String detectRegionFromException(Throwable t, String defaultRegion) {
        if (isAuthorizationHeaderMalformedException(t)) {
            if (t.getMessage().contains("expecting 'US'")) {
                return "US";
            }
            if (t.getMessage().contains("the region '" + defaultRegion + "' is wrong")) {
                // the expected region is the second quoted value in the message
                String[] arrMessage = t.getMessage().split("'");
                // Example: "the region 'a' is wrong; expecting 'b'." splits on quotes into five
                // parts, with the wrong region at index 1 and "b" at index 3.
                if (arrMessage.length > 4) {
                    return arrMessage[3];
                }
            }
        }
        return null;
    }
}
