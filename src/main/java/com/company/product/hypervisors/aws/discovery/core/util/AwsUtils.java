/*
 * Static helpers around the AWS SDK: they build EC2, S3 and IAM clients from an access key pair,
 * launch and inspect EC2 instances, look up per-region base image ids, sort service exceptions by
 * error code, and read the clock of the server behind an S3 bucket. Every client is built from the
 * same static credentials provider and retry configuration, produced fresh by toCredentials and
 * createDefaultConfiguration. Methods that build a client for their own use close it with
 * try-with-resources, while the public createAmazonEC2 and createAmazonS3 hand the open client to
 * the caller, who must close it. The class keeps no state that changes after loading; the three
 * image maps are filled once, at class initialisation.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.net.HttpUtils;
import com.nakivo.nbr.controller.PluginInfoService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.retries.StandardRetryStrategy;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.CreateTagsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceType;
import software.amazon.awssdk.services.ec2.model.Placement;
import software.amazon.awssdk.services.ec2.model.RunInstancesRequest;
import software.amazon.awssdk.services.ec2.model.RunInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.iam.IamClient;
import software.amazon.awssdk.services.iam.model.GetUserResponse;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Holds only static members, so callers use it without an instance and nothing is shared between
 * calls beyond the constant fields.
 */
public class AwsUtils
{
    /**
     * Tag key under which runEc2Instance stores the caller's instance name; the EC2 console shows
     * this tag as the instance's name.
     */
    private static final String NAME_TAG = "Name";
    /**
     * Compared case-insensitively in isS3ObjectLockSupported, so "Enabled" or "enabled" from the
     * service also counts as on.
     */
    private static final String S3_OBJECT_LOCK_ENABLED_STATUS = "ENABLED";

    // Format of RFC1123 'Wed, 22 May 2019 05:38:19 GMT', ''EEE, dd MMM yyyy HH:mm:ss 'GMT'
    private static final String RFC1123_DATE_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    /**
     * Windows base image id for each region, keyed by region id strings such as
     * Region.US_EAST_1.id(). A region absent from the map, for example any China region, makes
     * getWindowsHvmImageId return null rather than throw.
     */
    private static final Map<String, String> regionWindowsHvmAmiMap = CollectionUtils.map( //
                                                                                          // US Regions
                                                                                          Region.US_EAST_1.id(), "ami-0d7c5bbe8c503726c", Region.US_EAST_2.id(), "ami-0cba7dde0ef6b4ce3",
                                                                                          Region.US_WEST_1.id(), "ami-08ccb638482d17e65", Region.US_WEST_2.id(), "ami-0b9083edd1ec01224",
                                                                                          // Africa Region
                                                                                          Region.AF_SOUTH_1.id(), "ami-0cf10c5f4e763cd8f",
                                                                                          // Asia-Pacific Regions

                                                                                          Region.AP_EAST_1.id(), "ami-076c19be387c7a3f2", Region.AP_EAST_2.id(), "ami-01b6202033f6fc484",
                                                                                          Region.AP_SOUTH_1.id(), "ami-0055d2c9520f25819", Region.AP_SOUTH_2.id(), "ami-04326bdd9ad99b162",

                                                                                          Region.AP_NORTHEAST_3.id(), "ami-07ae58554adc50827", Region.AP_NORTHEAST_2.id(), "ami-03381e8fde10e80d4",
                                                                                          Region.AP_SOUTHEAST_1.id(), "ami-06477363bb1c8b5e4", Region.AP_SOUTHEAST_2.id(), "ami-0aadecd4c2c3d0c08",
                                                                                          Region.AP_SOUTHEAST_3.id(), "ami-0429859f204d3577f", Region.AP_SOUTHEAST_4.id(), "ami-00065360b584fc234",
                                                                                          Region.AP_SOUTHEAST_5.id(), "ami-0f4f663e89357917c", Region.AP_SOUTHEAST_7.id(), "ami-056e6dd2ac82a42ea",
                                                                                          Region.AP_NORTHEAST_1.id(), "ami-0fd8e0557d93b122a",
                                                                                          // Canada Regions
                                                                                          Region.CA_CENTRAL_1.id(), "ami-0a4032d026489be71", Region.CA_WEST_1.id(), "ami-03d26d28ab74c781d",
                                                                                          // Europe Regions
                                                                                          Region.EU_CENTRAL_1.id(), "ami-02b1680fbb15dc5e1", Region.EU_CENTRAL_2.id(), "ami-0546211758c950371",
                                                                                          Region.EU_WEST_1.id(), "ami-09622eee62a9e4bec", Region.EU_WEST_2.id(), "ami-0f81a99fc53cb7b56",
                                                                                          Region.EU_SOUTH_1.id(), "ami-0b68750c6d809b359", Region.EU_SOUTH_2.id(), "ami-0ef259e2bc7cb0df2",
                                                                                          Region.EU_WEST_3.id(), "ami-0169d1637f514777b", Region.EU_NORTH_1.id(), "ami-0af52a186f23732aa",
                                                                                          // Middle East Regions
                                                                                          Region.ME_SOUTH_1.id(), "ami-052d0ddba86720ea5", Region.ME_CENTRAL_1.id(), "ami-0d0cbfeb7ce397a3a",
                                                                                          // South America Region
                                                                                          Region.SA_EAST_1.id(), "ami-04af6f24d127ba698",
                                                                                          // AWS US Gov regions
                                                                                          Region.US_GOV_EAST_1.id(), "ami-05a80f57c61da7802", Region.US_GOV_WEST_1.id(), "ami-08b9724357eea179f",

                                                                                          // Israel Region
                                                                                          Region.IL_CENTRAL_1.id(), "ami-0046414f2bc2aaeea",
                                                                                          //Mexico Region
                                                                                          Region.MX_CENTRAL_1.id(), "ami-02ad36731fd0f15e6");

    /**
     * Ubuntu base image ids for arm64, with the same region-id keys as the x86_64 map below;
     * getUbuntuHvmImageId picks between the two by architecture and returns null for an unlisted
     * region.
     */
    private static final Map<String, String> regionUbuntuHvmArm64AmiMap = CollectionUtils.map( //
                                                                                               // US Regions
                                                                                               Region.US_EAST_1.id(), "ami-02f63e47e13762348", Region.US_EAST_2.id(),
                                                                                               "ami-0cf5fdf9354b78cff", Region.US_WEST_1.id(), "ami-049e472efa0d606f2",
                                                                                               Region.US_WEST_2.id(), "ami-08ebfc0d0b36f07d8",
                                                                                               // Africa Region
                                                                                               Region.AF_SOUTH_1.id(), "ami-07012d10a9d9f1ae6",
                                                                                               // Asia-Pacific Regions
                                                                                               Region.AP_EAST_1.id(), "ami-024abc0c0dad8e52b", Region.AP_EAST_2.id(),
                                                                                               "ami-0ec5a9d0656d22a70", Region.AP_SOUTH_1.id(), "ami-02b71a8e1de3ffbfa",
                                                                                               Region.AP_SOUTH_2.id(), "ami-07d53e156a5574ec6", Region.AP_NORTHEAST_3.id(),
                                                                                               "ami-0d196e393acd3dac7", Region.AP_NORTHEAST_2.id(), "ami-0d99a0dc8fd6009d5",
                                                                                               Region.AP_SOUTHEAST_1.id(), "ami-0345e5febd46f5ac5", Region.AP_SOUTHEAST_2.id(),
                                                                                               "ami-010b162fca89158ed", Region.AP_SOUTHEAST_3.id(), "ami-0a469c5dc48f029e8",
                                                                                               Region.AP_SOUTHEAST_4.id(), "ami-0caef18ccf4902417", Region.AP_SOUTHEAST_5.id(),
                                                                                               "ami-0d93daf0c97c72e01", Region.AP_SOUTHEAST_7.id(), "ami-005764fab21d40c48",
                                                                                               Region.AP_NORTHEAST_1.id(), "ami-0d32bc826e03fb884",
                                                                                               // Canada Regions
                                                                                               Region.CA_CENTRAL_1.id(), "ami-091b54f99a0c9218a", Region.CA_WEST_1.id(),
                                                                                               "ami-0b1011a66b1d4790b",
                                                                                               // Europe Regions
                                                                                               Region.EU_CENTRAL_1.id(), "ami-0afc139d79c1bc762", Region.EU_CENTRAL_2.id(),
                                                                                               "ami-0d950f6e65f7d0614", Region.EU_WEST_1.id(), "ami-079bc610bea5b3004",
                                                                                               Region.EU_WEST_2.id(), "ami-06620538e773ad786", Region.EU_SOUTH_1.id(),
                                                                                               "ami-022981376b1aa9b7b", Region.EU_SOUTH_2.id(), "ami-0ac26a6e3e7289ef4",
                                                                                               Region.EU_WEST_3.id(), "ami-0da087dd4b4c25771", Region.EU_NORTH_1.id(),
                                                                                               "ami-0200df7ae1d5eca59",
                                                                                               // Middle East Regions
                                                                                               Region.ME_SOUTH_1.id(), "ami-0b85f1bba44362cc5", Region.ME_CENTRAL_1.id(),
                                                                                               "ami-008396841a66c8ed9",
                                                                                               // South America Region
                                                                                               Region.SA_EAST_1.id(), "ami-07be51ff4023e0da2",
                                                                                               // AWS US Gov regions
                                                                                               Region.US_GOV_EAST_1.id(), "ami-0591225ba6908fb14", Region.US_GOV_WEST_1.id(),
                                                                                               "ami-01c293dcc9383c114",
                                                                                               // Israel Region
                                                                                               Region.IL_CENTRAL_1.id(), "ami-0fcad698e4c5342d1",
                                                                                               //Mexico Region
                                                                                               Region.MX_CENTRAL_1.id(), "ami-082eb1381d5839386");

    /**
     * Ubuntu base image ids for x86_64, read by getUbuntuHvmImageId; image ids differ per region,
     * so a region's entry only works for launches in that region.
     */
    private static final Map<String, String> regionUbuntuHvmAmiMap = CollectionUtils.map( //
                                                                                         // US Regions
                                                                                         Region.US_EAST_1.id(), "ami-054a75ed3126a2adb", Region.US_EAST_2.id(), "ami-0cc3efeae24844a2a",
                                                                                         Region.US_WEST_1.id(), "ami-0c0aa5ee15e7e143b", Region.US_WEST_2.id(), "ami-0e2f297b27e8cb297",
                                                                                         // Africa Region
                                                                                         Region.AF_SOUTH_1.id(), "ami-0a64d4fc96c560b99",
                                                                                         // Asia-Pacific Regions
                                                                                         Region.AP_EAST_1.id(), "ami-0c1f6cbe4ddbc5673", Region.AP_EAST_2.id(), "ami-062c71665f7e97f7c",
                                                                                         Region.AP_SOUTH_1.id(), "ami-0d5d578cf3942438c", Region.AP_SOUTH_2.id(), "ami-050b5916560887fa5",
                                                                                         Region.AP_NORTHEAST_3.id(), "ami-0d7c2a0025fa2d854", Region.AP_NORTHEAST_2.id(), "ami-0933a4d1734e737e7",
                                                                                         Region.AP_SOUTHEAST_1.id(), "ami-0a8cb72c036cb5846", Region.AP_SOUTHEAST_2.id(), "ami-0dd8882dd99ee7d17",
                                                                                         Region.AP_SOUTHEAST_3.id(), "ami-0a17b3b07e78297da", Region.AP_SOUTHEAST_4.id(), "ami-094b47bd41c71c534",
                                                                                         Region.AP_SOUTHEAST_5.id(), "ami-0725a34ec89d9f6fa", Region.AP_SOUTHEAST_7.id(), "ami-0a383c4bfd78b9ee2",
                                                                                         Region.AP_NORTHEAST_1.id(), "ami-0ee3a59961dd15a3c",
                                                                                         // Canada Regions
                                                                                         Region.CA_CENTRAL_1.id(), "ami-03da3411119df39e7", Region.CA_WEST_1.id(), "ami-007469b4ffe0c761a",
                                                                                         // Europe Regions
                                                                                         Region.EU_CENTRAL_1.id(), "ami-096a5c1ab30812b0a", Region.EU_CENTRAL_2.id(), "ami-055c4b12c7cf25005",
                                                                                         Region.EU_WEST_1.id(), "ami-0419e417f977a85ea", Region.EU_WEST_2.id(), "ami-0a1da666d0a37c18a",
                                                                                         Region.EU_WEST_3.id(), "ami-078d9d5d774b5a54a", Region.EU_SOUTH_1.id(), "ami-0764eb4940ac445b3",
                                                                                         Region.EU_SOUTH_2.id(), "ami-0acdd5a3b7901987c", Region.EU_NORTH_1.id(), "ami-0080db1dba3e6f8f0",
                                                                                         // Middle East Regions
                                                                                         Region.ME_CENTRAL_1.id(), "ami-02227ce807dea22ed", Region.ME_SOUTH_1.id(), "ami-06d5145497d935d16",
                                                                                         // South America Region
                                                                                         Region.SA_EAST_1.id(), "ami-06541fcd2b6430d53",
                                                                                         // AWS US Gov regions
                                                                                         Region.US_GOV_EAST_1.id(), "ami-092bf2d47377c3afb", Region.US_GOV_WEST_1.id(), "ami-00d479248a6e59e35",

                                                                                         // Israel Region
                                                                                         Region.IL_CENTRAL_1.id(), "ami-04c95fcba07b60348",
                                                                                         //Mexico Region
                                                                                         Region.MX_CENTRAL_1.id(), "ami-065a67aeee9153351");

    /**
     * Returns a new list on every call, so callers may modify it without touching
     * SupportedRegions; a type with no matching region yields an empty list, not null.
     */
    public static List<SupportedRegions.SupportedRegion> getSupportedRegions(final AwsDiscoveryItem.TYPE type)
    {
        // Matching uses equals on each region's type, so order follows supportedRegionList.
        return SupportedRegions.supportedRegionList.stream().filter(it -> it.getType().equals(type)).collect(Collectors.toList());
    }

    /**
     * The caller owns the returned client and must close it; the methods in this class that call
     * this do so with try-with-resources.
     */
    public static Ec2Client createAmazonEC2(final String accessKey, final String secretAccessKey, final String regionId)
    {
        // Region.of accepts any id string, so a misspelled region surfaces only when the first
        // request is sent, not here.
        return Ec2Client.builder().credentialsProvider(toCredentials(accessKey, secretAccessKey)).overrideConfiguration(createDefaultConfiguration()).region(Region.of(regionId)).build();
    }

    /**
     * Region choice: an explicit region wins; without one the partition type picks a default, so a
     * GovCloud or China account reaches its own partition instead of the commercial default.
     */
    public static S3Client createAmazonS3(final String accessKey, final String secretAccessKey, AwsDiscoveryItem.TYPE type, String region)
    {
        // Credentials and retry settings are the same as for the EC2 and IAM clients, so all three
        // behave alike on throttling and transient errors.
        S3ClientBuilder builder = S3Client.builder().credentialsProvider(toCredentials(accessKey, secretAccessKey))
                .overrideConfiguration(createDefaultConfiguration());

        // Only the no-region path depends on type; with a region given, any type is accepted, even
        // one the switch below would reject.
        if (StringUtils.isEmpty(region))
        {
            switch (type)
            {
                case NORMAL:
                {
                    builder.region(Region.of(SupportedRegions.DEFAULT_AWS_REGION));
                    break;
                }
                case US_GOVCLOUD:
                {
                    builder.region(Region.of(SupportedRegions.DEFAULT_AWS_GOV_CLOUD_REGION));
                    break;
                }
                case CHINA_BEIJING:
                {
                    builder.region(Region.of(SupportedRegions.DEFAULT_AWS_CHINA_BEIJING_CLOUD_REGION));
                    break;
                }
                // Types without a default region fail here before any client is built, so no
                // client needs closing.
                default:
                    throw new FeatureNotSupportedException("unsupported type: " + type);
            }
        }
        else
        {
            // The given id is used as is; no check is made that it belongs to the partition named
            // by type.
            builder.region(Region.of(region));
        }
        return builder.build();
    }

    public static String createEndpointAddress(String regionId, AwsDiscoveryItem.TYPE type, boolean withPrefix)
    {
        switch (type)
        {
            // All three accepted types share one host pattern and domain here; only the region id
            // varies.
            case NORMAL:
            case US_GOVCLOUD:
            case CHINA_BEIJING:
                final String domain = "amazonaws.com";
                return (withPrefix ? "s3://" : "") + "s3." + regionId + "." + domain + "/";
            // Any other type throws instead of returning an address, so callers cannot get a
            // malformed host.
            default:
                throw new FeatureNotSupportedException("unsupported type: " + type);
        }
    }

    /**
     * Convenience overload that reads key, secret and region from the account info; the caller
     * still owns and must close the client.
     */
    public static Ec2Client createAmazonEC2(AwsAccountInfo awsAccountInfo)
    {
        return createAmazonEC2(awsAccountInfo.getAccessKey(), awsAccountInfo.getSecretKey(), awsAccountInfo.getRegion());
    }

    /**
     * Asks for exactly one instance id and takes the first instance of the first reservation; an
     * empty response makes get(0) throw IndexOutOfBoundsException, and an unknown id normally
     * comes back as an AwsServiceException that isInstanceNotFoundException recognises.
     */
    private static Instance describeInstance(Ec2Client ec2, String instanceId)
    {
        DescribeInstancesResponse describeInstancesResult = ec2.describeInstances(DescribeInstancesRequest.builder().instanceIds(instanceId).build());
        return describeInstancesResult.reservations().get(0).instances().get(0);
    }

    /**
     * Launches one instance and returns its id, or null when nothing was launched. Only the first
     * NIC is used: its subnet, zone and security groups shape the request, and any further entries
     * are ignored. After a successful launch the instance is tagged with instanceName; if tagging
     * throws, the exception propagates even though the instance already exists.
     */
    public static String runEc2Instance(AwsAccountInfo awsAccountInfo, String imageId, String instanceType, String instanceName, List<NicInfo> nicList)
    {
        // No NIC means no subnet to place the instance in, so the method returns null without
        // creating a client.
        if (nicList.isEmpty())
        {
            return null;
        }

        NicInfo firstNic = nicList.get(0);
        String subnetId = firstNic.getSubnetId();
        String availabilityZoneId = firstNic.getAvailabilityZoneId();
        // The security group list goes unchanged into the request, so an empty list leaves group
        // choice to EC2's defaults for the subnet.
        List<String> sgList = firstNic.getSecurityGroupIds();

        // The client lives only for this launch and is closed on every exit path, including the
        // early null return and any exception.
        try (Ec2Client ec2 = createAmazonEC2(awsAccountInfo))
        {
            // minCount and maxCount both 1 ask EC2 for exactly one instance; placement is omitted
            // entirely when no zone is known, letting the subnet decide.
            RunInstancesRequest riRequest =
                    RunInstancesRequest.builder()
                            .imageId(imageId)
                            .instanceType(InstanceType.fromValue(instanceType))
                            .disableApiTermination(false)
                            .clientToken(null)
                            .subnetId(subnetId)
                            .placement(availabilityZoneId == null ? null : Placement.builder().availabilityZone(availabilityZoneId).build())
                            .securityGroupIds(sgList)
                            .minCount(1).maxCount(1)
                            .build();
            RunInstancesResponse runInstancesResult = ec2.runInstances(riRequest);

            // With min and max both 1, any count other than one means the request did not behave
            // as asked, and the caller gets null; the name tag is then not written.
            if (runInstancesResult.instances().size() != 1)
            {
                return null;
            }

            String instanceId = runInstancesResult.instances().get(0).instanceId();
            // Tagging runs on the same client before it is closed, so it must come before the
            // return.
            createOrUpdateNameTag(ec2, instanceId, instanceName);
            return instanceId;
        }

    }

    /**
     * Opens a short-lived client for one describe call; the instance-not-found and indexing cases
     * of describeInstance pass straight through to the caller.
     */
    public static String getInstanceType(AwsAccountInfo awsAccountInfo, String instanceId)
    {
        try (Ec2Client ec2 = createAmazonEC2(awsAccountInfo))
        {
            Instance instance = describeInstance(ec2, instanceId);
            // The string form is returned, so types newer than the SDK's enum still come back with
            // their real name.
            return instance.instanceTypeAsString();
        }
    }

    /**
     * Checks whether an instance type family can run an image of the given virtualization type.
     * Windows images and an unknown (null) virtualization type are always accepted, and so is any
     * virtualization value other than "hvm" or "paravirtual".
     */
    public static boolean isInstanceTypeSupported(String instanceType, boolean isWindowsPlatform, String virtualizationType)
    {
        // The family is the text before the first dot, e.g. "m1.small" gives "m1"; an instanceType
        // without a dot makes indexOf return -1 and substring throws
        // StringIndexOutOfBoundsException.
        final String instanceTypePrefix = instanceType.substring(0, instanceType.indexOf("."));
        boolean supported = true;

        if (!isWindowsPlatform && virtualizationType != null)
        {
            // An HVM image cannot run on a family listed as paravirtual-only, so those prefixes
            // are rejected.
            if (virtualizationType.equals("hvm"))
            {
                if (AwsConstants.PV_ONLY_INSTANCE_TYPE_PREFIXES.contains(instanceTypePrefix))
                {
                    supported = false;
                }
            }
            else if (virtualizationType.equals("paravirtual"))
            {
                if (AwsConstants.HVM_ONLY_INSTANCE_TYPE_PREFIXES.contains(instanceTypePrefix))
                {
                    supported = false;
                }
            }
        }

        return supported;
    }

    /**
     * Returns null when the region has no entry for the chosen architecture; a null architecture
     * throws NullPointerException at the switch.
     */
    public static String getUbuntuHvmImageId(String regionId, AwsConstants.ARCHITECTURE architecture)
    {
        switch (architecture)
        {
            case x86_64:
                return regionUbuntuHvmAmiMap.get(regionId);
            case arm64:
                return regionUbuntuHvmArm64AmiMap.get(regionId);
            // Reached by any ARCHITECTURE constant other than x86_64 and arm64, which have no
            // image table.
            default:
                throw new FeatureNotSupportedException("not supported architecture: " + architecture);
        }
    }

    /**
     * There is only one Windows table, so no architecture argument; null for regions not listed.
     */
    public static String getWindowsHvmImageId(String regionId)
    {
        return regionWindowsHvmAmiMap.get(regionId);
    }

    /**
     * EC2 CreateTags overwrites the value of a key the resource already has, so this one call both
     * creates and updates the name.
     */
    private static void createOrUpdateNameTag(Ec2Client ec2, String instanceId, String instanceName)
    {
        CreateTagsRequest createTagsRequest = CreateTagsRequest.builder()
                .resources(instanceId).tags(Tag.builder().key(NAME_TAG).value(instanceName).build()).build();

        ec2.createTags(createTagsRequest);
    }

    /**
     * Each classifier below first checks the exception class and that error details and code are
     * non-null, so a null argument or an unrelated throwable gives false rather than an exception.
     * This one matches the two codes for rejected credentials: "AuthFailure" and
     * "InvalidAccessKeyId", compared exactly.
     */
    public static boolean isNotAuthorizedException(Throwable t)
    {
        return t instanceof AwsServiceException && ((AwsServiceException) t).awsErrorDetails() != null && ((AwsServiceException) t).awsErrorDetails().errorCode() != null &&
                (((AwsServiceException) t).awsErrorDetails().errorCode().equals("AuthFailure") || ((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidAccessKeyId"));
    }

    /**
     * Only S3Exception qualifies, and the code is compared ignoring case against "403 Forbidden";
     * a 403 carrying a different code, such as "AccessDenied", is not matched here but is by
     * isInsufficientPermissionsS3Exception.
     */
    public static boolean isForbiddenException(Throwable t)
    {
        return t instanceof S3Exception && ((S3Exception) t).awsErrorDetails() != null && ((S3Exception) t).awsErrorDetails().errorCode() != null &&
                ((S3Exception) t).awsErrorDetails().errorCode().equalsIgnoreCase("403 Forbidden");
    }

    /**
     * Groups three codes that mean the account or key lacks rights: "OptInRequired",
     * "UnauthorizedOperation" and "AccessDenied", all compared with case-sensitive equals.
     */
    public static boolean isInsufficientPermissionsException(Throwable t)
    {
        if (!(t instanceof AwsServiceException)) {
            return false;
        }

        // Without error details there is no code to compare, so the method falls through to false.
        if (((AwsServiceException) t).awsErrorDetails() != null && ((AwsServiceException) t).awsErrorDetails().errorCode() != null)
        {
            final String errorCode = ((AwsServiceException) t).awsErrorDetails().errorCode();
            return errorCode.equals("OptInRequired") || errorCode.equals("UnauthorizedOperation") || errorCode.equals("AccessDenied");
        }

        return false;
    }

    /**
     * Judges by HTTP status alone: any AwsServiceException with status 403 returns true whatever
     * its code, which makes it broader than isForbiddenException and not limited to S3.
     */
    public static boolean isInsufficientPermissionsS3Exception(Throwable t)
    {
        if (!(t instanceof AwsServiceException)) {
            return false;
        }
        final int sc = ((AwsServiceException) t).statusCode();
        return sc == 403;
    }

    /**
     * Matches the EC2 code for creating a key pair whose name already exists, letting callers
     * treat that as an existing key rather than a failure.
     */
    public static boolean isKeyPairDuplicatedException(Throwable t)
    {
        return t instanceof AwsServiceException && ((AwsServiceException) t).awsErrorDetails() != null && ((AwsServiceException) t).awsErrorDetails().errorCode() != null &&
                ((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidKeyPair.Duplicate");
    }

    /**
     * Matches the code EC2 returns when an image id does not exist in the request's region, as
     * happens when a region-specific image id is used elsewhere.
     */
    public static boolean isAmiNotFoundException(Throwable t)
    {
        return t instanceof AwsServiceException && ((AwsServiceException) t).awsErrorDetails() != null && ((AwsServiceException) t).awsErrorDetails().errorCode() != null &&
                ((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidAMIID.NotFound");
    }

    /**
     * Matches the code EC2 returns for an unknown instance id, for example one that was terminated
     * and has since been purged.
     */
    public static boolean isInstanceNotFoundException(Throwable t)
    {
        return t instanceof AwsServiceException && ((AwsServiceException) t).awsErrorDetails() != null && ((AwsServiceException) t).awsErrorDetails().errorCode() != null &&
                ((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidInstanceID.NotFound");
    }

    /**
     * Matches the EC2 code for an unknown volume id; same null-safe checks as its siblings.
     */
    public static boolean isVolumeNotFoundException(Throwable t)
    {
        return t instanceof AwsServiceException && ((AwsServiceException) t).awsErrorDetails() != null && ((AwsServiceException) t).awsErrorDetails().errorCode() != null &&
                ((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidVolume.NotFound");
    }

    /**
     * Matches the EC2 code for an unknown security group id, such as one passed through from a
     * NIC's group list.
     */
    public static boolean isSecurityGroupNotFoundException(Throwable t)
    {
        return t instanceof AwsServiceException && ((AwsServiceException) t).awsErrorDetails() != null && ((AwsServiceException) t).awsErrorDetails().errorCode() != null &&
                ((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidSecurityGroupID.NotFound");
    }

    /**
     * Matches the EC2 code for an unknown subnet id, such as the one runEc2Instance takes from the
     * first NIC.
     */
    public static boolean isSubnetNotFoundException(Throwable t)
    {
        return t instanceof AwsServiceException && ((AwsServiceException) t).awsErrorDetails() != null && ((AwsServiceException) t).awsErrorDetails().errorCode() != null &&
                ((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidSubnetID.NotFound");
    }

    /**
     * Needs code "Unsupported" and a message containing "EBS-optimized", case-sensitive.
     * isConfigurationNotSupportedException tests the same code with "configuration", so a message
     * holding both words satisfies both; a caller testing both must choose the order deliberately.
     */
    public static boolean isEbsOptimizedNotSupportedException(Throwable t)
    {
        return t instanceof AwsServiceException && ((AwsServiceException) t).awsErrorDetails() != null && ((AwsServiceException) t).awsErrorDetails().errorCode() != null &&
                ((AwsServiceException) t).awsErrorDetails().errorCode().equals("Unsupported") && ((AwsServiceException) t).awsErrorDetails().errorMessage() != null && (((AwsServiceException) t).awsErrorDetails().errorMessage().contains("EBS-optimized"));
    }

    /**
     * Same code as the EBS check but keyed on the word "configuration" in the message; a null
     * message gives false instead of throwing.
     */
    public static boolean isConfigurationNotSupportedException(Throwable t)
    {
        return t instanceof AwsServiceException && ((AwsServiceException) t).awsErrorDetails() != null && ((AwsServiceException) t).awsErrorDetails().errorCode() != null &&
                ((AwsServiceException) t).awsErrorDetails().errorCode().equals("Unsupported") && ((AwsServiceException) t).awsErrorDetails().errorMessage() != null && (((AwsServiceException) t).awsErrorDetails().errorMessage().contains("configuration"));
    }

    /**
     * Requires both the code, compared ignoring case, and status 404, so a bucket without an
     * object lock configuration can be told apart from other not-found errors.
     */
    public static boolean isObjectLockConfigurationNotFoundException(Throwable t)
    {
        return t instanceof AwsServiceException && ((AwsServiceException) t).awsErrorDetails() != null && ((AwsServiceException) t).awsErrorDetails().errorCode() != null &&
                ((AwsServiceException) t).awsErrorDetails().errorCode().equalsIgnoreCase("ObjectLockConfigurationNotFoundError") && ((AwsServiceException) t).statusCode() == 404;
    }

    /**
     * Any value other than exactly "hvm", including null or "paravirtual", gets the older family
     * that isInstanceTypeSupported lets run paravirtual images.
     */
    public static String getDefaultInstanceType(String virtualizationType)
    {
        if ("hvm".equals(virtualizationType))
        {
            return "t3.micro";
        }
        else
        {
            return "t1.micro";
        }
    }

    /**
     * Reads the "memory" entry for an exact instance type name from the shared type table; 0 is
     * returned when the type or the entry is missing, so callers never see null.
     */
    public static Integer getInstanceMemorySize(String ec2InstanceType)
    {
        // Checking the key first avoids calling get on a missing inner map, which would throw
        // NullPointerException.
        if (!AwsConstants.INSTANCE_TYPE_INFORMATION.containsKey(ec2InstanceType))
        {
            return 0;
        }

        Integer memorySize = AwsConstants.INSTANCE_TYPE_INFORMATION.get(ec2InstanceType).get("memory");
        return memorySize != null ? memorySize : 0;
    }

    /**
     * Same lookup as the memory method but for the "cpu" entry; an unknown type such as a newly
     * released one gives 0.
     */
    public static Integer getInstanceCpuCoreCount(String ec2InstanceType)
    {
        if (!AwsConstants.INSTANCE_TYPE_INFORMATION.containsKey(ec2InstanceType))
        {
            return 0;
        }

        Integer cpuCoreCount = AwsConstants.INSTANCE_TYPE_INFORMATION.get(ec2InstanceType).get("cpu");
        return cpuCoreCount != null ? cpuCoreCount : 0;
    }

    /**
     * Reads the "nic" entry; 0 for unknown types, which a caller comparing a NIC count against
     * this limit must treat as no known limit rather than a limit of zero.
     */
    public static Integer getInstanceMaximumNetworkInterfaces(String ec2InstanceType)
    {
        if (!AwsConstants.INSTANCE_TYPE_INFORMATION.containsKey(ec2InstanceType))
        {
            return 0;
        }

        Integer maximumNetworkInterfaces = AwsConstants.INSTANCE_TYPE_INFORMATION.get(ec2InstanceType).get("nic");
        return maximumNetworkInterfaces != null ? maximumNetworkInterfaces : 0;
    }

    /**
     * Matches the full type name, not its family, so "m5.large" is found only if that exact string
     * is listed.
     */
    public static boolean shouldUseNvmeDriveNames(String ec2InstanceType)
    {
        return AwsConstants.NITRO_BASED_INSTANCE_TYPES.contains(ec2InstanceType);
    }

    /**
     * True only when the response and its lock configuration are both present and the enabled
     * string equals "ENABLED" ignoring case; a null enabled string also gives false, because
     * equalsIgnoreCase(null) is false.
     */
    public static boolean isS3ObjectLockSupported(GetObjectLockConfigurationResponse objectLockConfigurationResult)
    {
        if ((objectLockConfigurationResult != null) && (objectLockConfigurationResult.objectLockConfiguration() != null))
        {
            return S3_OBJECT_LOCK_ENABLED_STATUS.equalsIgnoreCase(objectLockConfigurationResult.objectLockConfiguration().objectLockEnabledAsString());
        }

        return false;
    }

    public static DateTime getServerTime(final Bucket bucket)
    {
        try
        {
            // Prefix is off because the https scheme is added on the next line; the region's uuid
            // is used as the region id string.
            String endpoint = AwsUtils.createEndpointAddress(bucket.getRegion().getUuid(), bucket.getDiscoveryItem().getType(), false) + bucket.getName();
            final String serverTimeString = HttpUtils.getServerTime("https://" + endpoint);

            // Parse server time
            final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(RFC1123_DATE_TIME_FORMAT).withZoneUTC().withLocale(Locale.US);
            // The pattern's literal 'GMT' is not parsed as a zone, so withZoneUTC supplies it; the
            // US locale makes English day and month names such as "Wed" and "May" parse on any
            // system locale.
            final DateTime serverTime = DateTime.parse(serverTimeString, dateTimeFormatter);
            // Same instant, shifted to the default zone, so local comparisons against the server
            // clock need no extra conversion.
            return serverTime.toDateTime(DateTimeZone.getDefault());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Recognises S3 rejecting a request because of the signing time: all four conditions must
     * hold, namely S3Exception, code "UnauthorizedAccess" ignoring case, status 401, and a message
     * containing "Timestamp" with that exact case. Pairs with getServerTime for measuring clock
     * skew.
     */
    public static boolean isIncorrectTimestampException(Throwable t)
    {
        return t instanceof S3Exception && ((S3Exception) t).awsErrorDetails() != null && ((S3Exception) t).awsErrorDetails().errorCode() != null && ((S3Exception) t).awsErrorDetails().errorCode().equalsIgnoreCase("UnauthorizedAccess") &&
                ((S3Exception) t).statusCode() == 401 && ((S3Exception) t).awsErrorDetails().errorMessage() != null &&
                ((S3Exception) t).awsErrorDetails().errorMessage().contains("Timestamp");
    }

    /**
     * Returns the account id of the key's owner, or null when the lookup yields no user or fails
     * with an SDK error.
     */
    public static String getAccountId(final String accessKey, final String secretAccessKey)
    {
        // IAM is reached through the default commercial region whatever the account's own region;
        // the client is closed when the block ends.
        try (IamClient iam = IamClient.builder().region(Region.of(SupportedRegions.DEFAULT_AWS_REGION))
                .credentialsProvider(toCredentials(accessKey, secretAccessKey))
                .overrideConfiguration(createDefaultConfiguration()).build())
        {
            // Called without a user name, so IAM describes the identity that owns the supplied
            // keys.
            final GetUserResponse result = iam.getUser();
            if (null != result && null != result.user()) {
                // account id is the fifth field of the user ARN
                return result.user().arn().split(":")[4];
            }
        }
        catch (final SdkException ignore)
        {
            // SDK failures such as bad keys or missing iam:GetUser permission are logged as a
            // warning and turn into the null return; other runtime exceptions still propagate.
            PluginInfoService.getService().warn(PluginInfoService.Component.AWS, ignore);
        }

        return null;
    }

    /**
     * A new provider per client; the keys are fixed for that client's lifetime, so rotated keys
     * need a new client.
     */
    private static StaticCredentialsProvider toCredentials(final String accessKey, final String secretAccessKey) {
        return StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretAccessKey));
    }

    private static ClientOverrideConfiguration createDefaultConfiguration() {
        // The retry limit counts the first try, so a request is sent at most seven times before
        // its error reaches the caller.
        return ClientOverrideConfiguration.builder().retryStrategy(StandardRetryStrategy.builder().maxAttempts(MAX_ERROR_RETRY).build()).build();
    }

    // maximum attempts of the client retry strategy
    private static final int MAX_ERROR_RETRY = 7;
}
