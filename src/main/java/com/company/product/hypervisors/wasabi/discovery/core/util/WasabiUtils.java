/*
 * Builds S3 clients for Wasabi endpoints and classifies AWS SDK exceptions for discovery.
 * createAmazonS3 sets static credentials and a retry count, and for the WASABI type adds the
 * region, an endpoint from createEndpointAddress and path-style addressing; any other type is
 * rejected. The endpoint host comes from the shared overriddenHostname when it is set, and from
 * the region ID otherwise. The predicates test an exception's AWS error code or HTTP status, and
 * isS3ObjectLockSupported reads an object lock configuration response.
 */
package com.company.product.hypervisors.wasabi.discovery.core.util;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.StringUtils;

import java.net.URI;
import java.util.List;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Utilities for Wasabi operations.
 */
public class WasabiUtils {
    private static final String S3_OBJECT_LOCK_ENABLED_STATUS = "ENABLED";
    private static final String RFC1123_DATE_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
    /**
     * The SDK retry policy retries a failed call up to 7 times before the error reaches the
     * caller.
     */
    private static final int MAX_ERROR_RETRY = 7;

    /**
     * Shared by all callers; when non-empty it replaces the region-based host in every endpoint
     * built afterwards, and volatile makes a write visible to later reads on other threads.
     */
    public static volatile String overriddenHostname = null;

    /**
     * Function returns list of regions processed by collector.
     *
     * @return list of supported regions
     */
    public static List<String> getSupportedRegions() {
        return SupportedRegions.supportedRegionList;
    }

    /**
     * Create instance of an Amazon S3 client.
     *
     * @param accessKey       access key for corresponding discovery item
     * @param secretAccessKey secret access key for corresponding discovery item
     * @param type            type of discovery item
     * @param region          region ID - it might not be used depending on type of discovery item
     * @return S3Client instance
     */
    public static S3Client createAmazonS3(String accessKey, String secretAccessKey, WasabiDiscoveryItem.TYPE type, String region) {
        S3ClientBuilder builder = S3Client.builder()
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretAccessKey)))
                .overrideConfiguration(ClientOverrideConfiguration.builder()
                        .retryPolicy(RetryPolicy.builder().numRetries(MAX_ERROR_RETRY).build())
                        .build());

        // A null region means us-east-1, which is the client collectS3Buckets uses for its
        // account-wide listing.
        if (region == null) {
            region = Region.US_EAST_1.id();
        }

        switch (type) {
            case WASABI:
                builder.region(Region.of(region))
                        .endpointOverride(URI.create(createEndpointAddress(region, type, false)))
                        .forcePathStyle(true);  // use path style access (disable DNS bucket addressing)
                break;

            default:
                throw new FeatureNotSupportedException("unsupported type: " + type);
        }

        return builder.build();
    }

    /**
     * Create region endpoint address to be used to create instances of most of AWS clients.
     *
     * @param regionId     AWS region ID
     * @param type         type of discovery item
     * @param withS3Prefix in some cases only with "S3" prefix is expected
     * @return region endpoint address
     */
    public static String createEndpointAddress(String regionId, WasabiDiscoveryItem.TYPE type, boolean withS3Prefix) {
        // The field is read once, so the emptiness check and the returned address see the same
        // value even if another thread changes it in between.
        String forcedHostname = overriddenHostname;
        if (!StringUtils.isEmpty(forcedHostname)) {
            return (withS3Prefix ? "s3://" : "https://") + forcedHostname + "/";
        } else {
            switch (type) {
                case WASABI:
                    String domain = "wasabisys.com";
                    return (withS3Prefix ? "s3://" : "https://")
                            + "s3."
                            + regionId
                            + "."
                            + domain
                            + "/";

                default:
                    throw new FeatureNotSupportedException("unsupported type: " + type);
            }
        }
    }

    /**
     * Checks whether the exception reports an authentication failure or an invalid access key.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return t instanceof AwsServiceException
                && (((AwsServiceException) t).awsErrorDetails().errorCode().equals("AuthFailure")
                || ((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidAccessKeyId"));
    }

    /**
     * Matches an S3 error whose error code equals 403 Forbidden ignoring case; unlike
     * isInsufficientPermissionsS3Exception, it does not look at the HTTP status.
     */
    public static boolean isWasabiForbiddenException(Throwable t) {
        return t instanceof S3Exception
                && ((S3Exception) t).awsErrorDetails().errorCode().equalsIgnoreCase("403 Forbidden");
    }

    /**
     * Recognizes only the OptInRequired and UnauthorizedOperation error codes, compared
     * case-sensitively; non-AWS throwables give false.
     */
    public static boolean isInsufficientPermissionsException(Throwable t) {
        if (!(t instanceof AwsServiceException)) {
            return false;
        }

        String errorCode = ((AwsServiceException) t).awsErrorDetails().errorCode();

        return errorCode.equals("OptInRequired") || errorCode.equals("UnauthorizedOperation");
    }

    /**
     * Any AWS service error with HTTP status 403 counts, whatever its error code.
     */
    public static boolean isInsufficientPermissionsS3Exception(Throwable t) {
        if (!(t instanceof AwsServiceException)) {
            return false;
        }

        int statusCode = ((AwsServiceException) t).statusCode();

        return statusCode == 403;
    }

    /**
     * This predicate and the three after it compare a single error code exactly and
     * case-sensitively.
     */
    public static boolean isKeyPairDuplicatedException(Throwable t) {
        return t instanceof AwsServiceException
                && ((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidKeyPair.Duplicate");
    }

    public static boolean isAmiNotFoundException(Throwable t) {
        return t instanceof AwsServiceException
                && ((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidAMIID.NotFound");
    }

    public static boolean isInstanceNotFoundException(Throwable t) {
        return t instanceof AwsServiceException
                && ((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidInstanceID.NotFound");
    }

    public static boolean isVolumeNotFoundException(Throwable t) {
        return t instanceof AwsServiceException
                && ((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidVolume.NotFound");
    }

    /**
     * Both the error code, ignoring case, and HTTP status 404 must match, so the same code with
     * another status is not treated as a missing configuration.
     */
    public static boolean isObjectLockConfigurationNotFoundException(Throwable t) {
        return t instanceof AwsServiceException
                && ((AwsServiceException) t).awsErrorDetails().errorCode().equalsIgnoreCase("ObjectLockConfigurationNotFoundError")
                && ((AwsServiceException) t).statusCode() == 404;
    }

    /**
     * A null response or one without a configuration counts as unsupported; otherwise the reported
     * status must equal ENABLED, ignoring case.
     */
    public static boolean isS3ObjectLockSupported(GetObjectLockConfigurationResponse objectLockConfigurationResult) {
        if (objectLockConfigurationResult != null
                && objectLockConfigurationResult.objectLockConfiguration() != null) {
            return S3_OBJECT_LOCK_ENABLED_STATUS.equalsIgnoreCase(objectLockConfigurationResult.objectLockConfiguration().objectLockEnabledAsString());
        }
        return false;
    }
}
