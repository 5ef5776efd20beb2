/*
 * Helpers for talking to Backblaze through the AWS S3 SDK. They build endpoint addresses and S3
 * clients, classify exceptions as permission, authorization or missing lock configuration errors,
 * and read the object lock status from a lock configuration response.
 */
package com.company.product.hypervisors.backblaze.discovery.core.util;

import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationResponse;

public class BackblazeUtils {
    private static final String  S3_OBJECT_LOCK_ENABLED_STATUS     = "ENABLED";
    private static final String  DOMAIN                            = "backblazeb2.com";
    /**
     * Passed to the S3 client retry policy as the number of retries for a failed request.
     */
    private static final int     MAX_ERROR_RETRY           = 7;

    public static String createEndpointAddress(String region, String bucket, boolean withPrefix) {
        return new StringBuilder()
                .append(withPrefix ? "backblaze://" : "")
                .append("s3.").append(region)
                .append(".")
                .append(DOMAIN)
                .append("/")
                .append(bucket)
                .toString();
    }

    /**
     * Builds a client with static key credentials and the custom retry count. The endpoint
     * override sends requests to the given URL, and the region comes from the given id rather than
     * from the endpoint.
     */
    public static S3Client createS3Client(String accessKey, String secretAccessKey, String endPoint, String regionId) {
        return S3Client.builder()
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretAccessKey)))
                .overrideConfiguration(ClientOverrideConfiguration.builder()
                        .retryPolicy(RetryPolicy.builder().numRetries(MAX_ERROR_RETRY).build())
                        .build())
                .endpointOverride(URI.create(endPoint))
				.region(Region.of(regionId))
                .build();
    }

    /**
     * Only an S3 service exception with HTTP status 403 counts. Any other throwable, including
     * client-side errors, returns false.
     */
    public static boolean isInsufficientPermissionsS3Exception(Throwable t) {
        if (!(t instanceof AwsServiceException))
            return false;
        int statusCode = ((AwsServiceException) t).statusCode();
        return statusCode == 403;
    }

    /**
     * Matches the text "response code: 401" anywhere in the message, ignoring case. A null message
     * returns false.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return t.getMessage() != null && t.getMessage().toLowerCase().contains("response code: 401");
    }

    /**
     * Works like isNotAuthorizedException but looks for a 403 in the message text instead of
     * reading a status code.
     */
    public static boolean isInsufficientPermissionsException(Throwable t) {
        return t.getMessage() != null && t.getMessage().toLowerCase().contains("response code: 403");
    }

    /**
     * A null response or a missing lock configuration means unsupported. Otherwise the enabled
     * status must equal "ENABLED", ignoring case.
     */
    public static boolean isObjectLockSupported(GetObjectLockConfigurationResponse objectLockConfigurationResult) {
        if (objectLockConfigurationResult == null || objectLockConfigurationResult.objectLockConfiguration() == null)
            return false;
        else
            return S3_OBJECT_LOCK_ENABLED_STATUS.equalsIgnoreCase(objectLockConfigurationResult.objectLockConfiguration().objectLockEnabledAsString());
    }

    //Such exception has a 404 code, but it only means the bucket has no object lock configured
    public static boolean isObjectLockConfigurationNotFoundException(Throwable t) {
        // The error code and the 404 status must both match. Any other 404 is not treated as a
        // missing lock configuration.
        return t instanceof AwsServiceException &&
                ((AwsServiceException) t).awsErrorDetails().errorCode().equalsIgnoreCase("ObjectLockConfigurationNotFoundError") &&
                ((AwsServiceException) t).statusCode() == 404;
    }
}
