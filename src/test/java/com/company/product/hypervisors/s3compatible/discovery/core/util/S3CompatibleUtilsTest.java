/*
 * Checks the static helpers that turn an S3-compatible endpoint URL into a default region and a
 * bucket address. It also checks how they sort S3 SDK and XML parser exceptions into endpoint,
 * certificate, permission, object lock and authorization failures. s3Error builds the SDK
 * exception that the classification tests feed in, with code, message and HTTP status set as a
 * server reply would set them.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.util;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.services.s3.model.S3Exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class S3CompatibleUtilsTest {

    /**
     * Puts the error code and message into AwsErrorDetails, where the helpers under test read
     * them; the chained builder calls return a broader type, hence the cast back to S3Exception.
     */
    private static S3Exception s3Error(String code, String message, int status) {
        return (S3Exception) S3Exception.builder()
                .awsErrorDetails(AwsErrorDetails.builder().errorCode(code).errorMessage(message).serviceName("S3").build())
                .statusCode(status)
                .build();
    }

    @Test
    void theDefaultRegionIsReadFromKnownProviderEndpoints() {
        assertEquals("us-east-1", S3CompatibleUtils.getDefaultRegion("https://s3.us-east-1.lyvecloud.seagate.com"));
        // A region outside the helper's known set gives null rather than a guess, even though the
        // host has the provider's form.
        assertNull(S3CompatibleUtils.getDefaultRegion("https://s3.mars-1.lyvecloud.seagate.com"));
        // For this provider the region is the first host label, not the second as in the line
        // above.
        assertEquals("eu-002", S3CompatibleUtils.getDefaultRegion("https://eu-002.s3.synologyc2.net"));
        assertEquals("tw-001", S3CompatibleUtils.getDefaultRegion("https://tw-001.s3.synologyc2.net"));
        // Any host of no known provider falls back to us-west-2.
        assertEquals("us-west-2", S3CompatibleUtils.getDefaultRegion("https://minio.example.lan:9000"));
    }

    @Test
    void anEndpointNeedsAProtocolAndNoTrailingSlashAndGivesTheBucketAddress() {
        assertTrue(S3CompatibleUtils.isValidProtocol("https://minio.example.lan:9000"));
        // A trailing slash makes the endpoint invalid, so callers must strip it before the check.
        assertFalse(S3CompatibleUtils.isValidProtocol("https://minio.example.lan:9000/"));
        // A string without a scheme is refused.
        assertFalse(S3CompatibleUtils.isValidProtocol("minio.example.lan:9000"));
        assertEquals("s3://minio.example.lan:9000/backups;us-west-2",
                S3CompatibleUtils.createEndpointAddress("us-west-2", "https://minio.example.lan:9000", "backups"));
    }

    @Test
    void theExpectedRegionIsTakenFromAMalformedAuthorizationError() {
        // The region quoted after 'expecting' is returned only when the region named as wrong
        // equals the one sent, the last argument; 'US' shows the value is taken as written, not
        // checked against a region list.
        assertEquals("eu-central-1", S3CompatibleUtils.detectRegionFromException(s3Error("AuthorizationHeaderMalformed",
                "The authorization header is malformed; the region 'us-west-2' is wrong; expecting 'eu-central-1'", 400), "us-west-2"));
        assertEquals("US", S3CompatibleUtils.detectRegionFromException(s3Error("AuthorizationHeaderMalformed",
                "The authorization header is malformed; the region 'us-west-2' is wrong; expecting 'US'", 400), "us-west-2"));
        // The message names eu-west-1 as wrong while us-west-2 was sent, so no region is returned.
        assertNull(S3CompatibleUtils.detectRegionFromException(s3Error("AuthorizationHeaderMalformed",
                "The authorization header is malformed; the region 'eu-west-1' is wrong; expecting 'eu-central-1'", 400), "us-west-2"));
        // The same wording under another error code gives null, so the code must be
        // AuthorizationHeaderMalformed as well.
        assertNull(S3CompatibleUtils.detectRegionFromException(s3Error("AccessDenied",
                "the region 'us-west-2' is wrong; expecting 'eu-central-1'", 403), "us-west-2"));
    }

    @Test
    void endpointCertificateAndLockErrorsAreToldApart() {
        // A parser error over a reply that isn't XML counts as an invalid endpoint, as a
        // PermanentRedirect S3 error does, while AccessDenied does not.
        assertTrue(S3CompatibleUtils.isInvalidEndpointException(new SAXParseException("Content is not allowed in prolog.", null)));
        assertTrue(S3CompatibleUtils.isInvalidEndpointException(s3Error("PermanentRedirect", "moved", 302)));
        assertFalse(S3CompatibleUtils.isInvalidEndpointException(s3Error("AccessDenied", "denied", 403)));
        // A client exception carrying the PKIX path building failure in its message is read as a
        // certificate problem.
        assertTrue(S3CompatibleUtils.isInvalidCertificateException(SdkClientException.create(
                "Unable to execute HTTP request: PKIX path building failed: unable to find valid certification path to requested target")));
        // Forbidden is recognised by the '403 Forbidden' code even with an empty message.
        assertTrue(S3CompatibleUtils.isForbiddenException(s3Error("403 Forbidden", "", 403)));
        assertTrue(S3CompatibleUtils.isObjectLockConfigurationNotFoundException(s3Error("ObjectLockConfigurationNotFoundError", "none", 404)));
        // An unauthorized reply is also recognised in a plain RuntimeException by the 401 response
        // code in its message.
        assertTrue(S3CompatibleUtils.isNotAuthorizedException(new RuntimeException("Status: Response code: 401")));
    }
}
