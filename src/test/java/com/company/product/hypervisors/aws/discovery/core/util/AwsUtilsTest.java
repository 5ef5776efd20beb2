/*
 * Checks AwsUtils' lookups without any AWS connection. It covers which instance families suit an
 * image's virtualization type, sizes read from the instance type table, regions and endpoint
 * addresses per account type, and Ubuntu image ids. It also checks how service exceptions are
 * sorted by error code, message and status. The exceptions are built locally with the SDK's
 * builders by the two helpers.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.services.ec2.model.Ec2Exception;
import software.amazon.awssdk.services.s3.model.S3Exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AwsUtilsTest {

    /**
     * Builds an EC2 service exception holding only an error code, a message and an HTTP status;
     * nothing is sent anywhere.
     */
    private static Ec2Exception ec2Error(String code, String message, int status) {
        return (Ec2Exception) Ec2Exception.builder()
                .awsErrorDetails(AwsErrorDetails.builder().errorCode(code).errorMessage(message).build())
                .statusCode(status)
                .build();
    }

    private static S3Exception s3Error(String code, String message, int status) {
        return (S3Exception) S3Exception.builder()
                .awsErrorDetails(AwsErrorDetails.builder().errorCode(code).errorMessage(message).build())
                .statusCode(status)
                .build();
    }

    @Test
    void anInstanceFamilyMustRunTheVirtualizationTypeOfTheImage() {
        // t1.micro is refused for hvm unless the second argument is true, and t3.micro is refused
        // for paravirtual, while m3.medium takes paravirtual.
        assertFalse(AwsUtils.isInstanceTypeSupported("t1.micro", false, "hvm"));
        assertTrue(AwsUtils.isInstanceTypeSupported("t3.micro", false, "hvm"));
        assertFalse(AwsUtils.isInstanceTypeSupported("t3.micro", false, "paravirtual"));
        assertTrue(AwsUtils.isInstanceTypeSupported("m3.medium", false, "paravirtual"));
        assertTrue(AwsUtils.isInstanceTypeSupported("t1.micro", true, "hvm"));

        // Each virtualization type has its own default: t3.micro for hvm, t1.micro for
        // paravirtual.
        assertEquals("t3.micro", AwsUtils.getDefaultInstanceType("hvm"));
        assertEquals("t1.micro", AwsUtils.getDefaultInstanceType("paravirtual"));
    }

    @Test
    void theSizeOfAnInstanceTypeIsReadFromItsTableRow() {
        assertEquals(8192, AwsUtils.getInstanceMemorySize("m5.large"));
        assertEquals(2, AwsUtils.getInstanceCpuCoreCount("m5.large"));
        assertEquals(3, AwsUtils.getInstanceMaximumNetworkInterfaces("m5.large"));
        // An instance type missing from the table gives 0 rather than an exception.
        assertEquals(0, AwsUtils.getInstanceMemorySize("x9.unknown"));
        // NVMe drive names depend on the family: m5.large uses them, t2.micro does not.
        assertTrue(AwsUtils.shouldUseNvmeDriveNames("m5.large"));
        assertFalse(AwsUtils.shouldUseNvmeDriveNames("t2.micro"));
    }

    @Test
    void regionsAndEndpointsFollowTheAccountType() {
        List<String> govRegions = AwsUtils.getSupportedRegions(AwsDiscoveryItem.TYPE.US_GOVCLOUD).stream()
                .map(SupportedRegions.SupportedRegion::getName).collect(Collectors.toList());
        // GovCloud lists exactly two regions, and the normal type lists neither GovCloud nor China
        // regions.
        assertEquals(2, govRegions.size());
        assertTrue(govRegions.contains("us-gov-west-1"));
        assertFalse(AwsUtils.getSupportedRegions(AwsDiscoveryItem.TYPE.NORMAL).stream()
                .anyMatch(region -> region.getName().startsWith("us-gov") || region.getName().startsWith("cn-")));

        assertEquals("s3://s3.eu-west-1.amazonaws.com/", AwsUtils.createEndpointAddress("eu-west-1", AwsDiscoveryItem.TYPE.NORMAL, true));
        assertEquals("s3.cn-north-1.amazonaws.com/", AwsUtils.createEndpointAddress("cn-north-1", AwsDiscoveryItem.TYPE.CHINA_BEIJING, false));

        assertNotNull(AwsUtils.getUbuntuHvmImageId("eu-west-1", AwsConstants.ARCHITECTURE.x86_64));
        // Each architecture has its own image id within the same region.
        assertNotEquals(AwsUtils.getUbuntuHvmImageId("eu-west-1", AwsConstants.ARCHITECTURE.x86_64),
                AwsUtils.getUbuntuHvmImageId("eu-west-1", AwsConstants.ARCHITECTURE.arm64));
    }

    @Test
    void serviceErrorsAreToldByTheirCodesAndStatus() {
        // AuthFailure and InvalidAccessKeyId count as not authorized; UnauthorizedOperation with
        // 403 does not.
        assertTrue(AwsUtils.isNotAuthorizedException(ec2Error("AuthFailure", "AWS was not able to validate the provided access credentials", 401)));
        assertTrue(AwsUtils.isNotAuthorizedException(ec2Error("InvalidAccessKeyId", "key", 401)));
        assertFalse(AwsUtils.isNotAuthorizedException(ec2Error("UnauthorizedOperation", "denied", 403)));
        assertTrue(AwsUtils.isInsufficientPermissionsException(ec2Error("UnauthorizedOperation", "denied", 403)));
        // OptInRequired counts as missing permissions though its status is 401, so the code
        // decides, not the status. A client exception with no service answer is neither.
        assertTrue(AwsUtils.isInsufficientPermissionsException(ec2Error("OptInRequired", "subscribe", 401)));
        assertFalse(AwsUtils.isInsufficientPermissionsException(SdkClientException.create("Unable to execute HTTP request")));
        assertTrue(AwsUtils.isInsufficientPermissionsS3Exception(s3Error("AccessDenied", "Access Denied", 403)));

        assertTrue(AwsUtils.isInstanceNotFoundException(ec2Error("InvalidInstanceID.NotFound", "i-1", 400)));
        // Only the instance id code counts as instance not found, not the volume one.
        assertFalse(AwsUtils.isInstanceNotFoundException(ec2Error("InvalidVolume.NotFound", "vol-1", 400)));
        // Both Unsupported errors share code and status; only the message text tells EBS
        // optimisation apart from a configuration that is not supported.
        assertTrue(AwsUtils.isEbsOptimizedNotSupportedException(ec2Error("Unsupported", "EBS-optimized instances are not supported for your requested configuration", 400)));
        assertFalse(AwsUtils.isEbsOptimizedNotSupportedException(ec2Error("Unsupported", "The requested configuration is currently not supported", 400)));
        assertTrue(AwsUtils.isConfigurationNotSupportedException(ec2Error("Unsupported", "The requested configuration is currently not supported", 400)));

        assertTrue(AwsUtils.isObjectLockConfigurationNotFoundException(s3Error("ObjectLockConfigurationNotFoundError", "none", 404)));
        assertFalse(AwsUtils.isObjectLockConfigurationNotFoundException(s3Error("NoSuchBucket", "none", 404)));
        // Under the same code UnauthorizedAccess, only the message about the timestamp marks a
        // timestamp error.
        assertTrue(AwsUtils.isIncorrectTimestampException(s3Error("UnauthorizedAccess", "Timestamp is too far from the server time", 401)));
        assertFalse(AwsUtils.isIncorrectTimestampException(s3Error("UnauthorizedAccess", "Signature mismatch", 401)));
    }
}
