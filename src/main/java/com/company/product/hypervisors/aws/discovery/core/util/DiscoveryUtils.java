/*
 * Discovers the EC2 and S3 inventory of an AWS account into AwsDiscoveryContext models, and
 * compares a fresh discovery with a stored one. discover lists S3 buckets once and groups them by
 * location. It then runs one task per selected region, bounded by a semaphore; each task fills its
 * own context with key pairs, zones, VPCs and subnets, security groups, instance tags, instances
 * (collected in parallel), replica AMIs with savepoints, and that region's buckets, then merges it
 * into the result under a shared lock. Every model gets a UUID of the form accessKey_region_id
 * from toUuid, and the lookups contains, getItem and removeItem also accept a match that differs
 * only in the access-key prefix. compare sorts each entity kind into insert, delete and update
 * lists, copying new values onto stored objects.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import static com.company.product.services.util.logging.Options.prefixedBy;
import static com.company.product.utils.CollectionUtils.arl;

import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.util.SupportedRegions.SupportedRegion;
import com.company.product.hypervisors.aws.discovery.core.util.call.CollectEc2EntitiesResponse;
import com.company.product.hypervisors.aws.discovery.core.util.call.CollectS3EntitiesResponse;
import com.company.product.hypervisors.aws.discovery.core.util.call.DiscoverVolumesAndNetworkInterfacesResponse;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.AvailabilityZone;
import software.amazon.awssdk.services.ec2.model.BlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.DescribeAvailabilityZonesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeImagesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeImagesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeKeyPairsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeNetworkInterfacesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeNetworkInterfacesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeTagsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeTagsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeVolumeAttributeRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumeAttributeResponse;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeVpcsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVpcsResponse;
import software.amazon.awssdk.services.ec2.model.EbsBlockDevice;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.GroupIdentifier;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;
import software.amazon.awssdk.services.ec2.model.KeyPairInfo;
import software.amazon.awssdk.services.ec2.model.NetworkInterfacePrivateIpAddress;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.SecurityGroup;
import software.amazon.awssdk.services.ec2.model.Subnet;
import software.amazon.awssdk.services.ec2.model.TagDescription;
import software.amazon.awssdk.services.ec2.model.VolumeAttachment;
import software.amazon.awssdk.services.ec2.model.VolumeAttributeName;
import software.amazon.awssdk.services.ec2.model.Vpc;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationRequest;

import java.security.cert.CertPathBuilderException;

/**
 * Stateless holder of static methods; the only shared state is the two static lock objects, which
 * every caller of discover in the JVM shares.
 */
public class DiscoveryUtils {
	/**
	 * EC2 filters on a tag are named "tag:" followed by the tag key; discoverSavepoints builds its
	 * replica filter this way.
	 */
	private static final String TAG_FILTER_PREFIX = "tag:";
	/**
	 * Passed as the owners value of DescribeImages so that only images owned by the calling
	 * account are returned.
	 */
	private static final String OWNER_SELF = "self";
	/**
	 * Joins tag key and value inside a tag UUID, so key Env with value prod in region eu-west-1
	 * becomes KEY_eu-west-1_Env:::prod.
	 */
	private static final String TAG_NAME_VALUE_SEPARATOR = ":::";
	/**
	 * Joins access key, region id and resource id in toUuid; equalsIgnoreAccessKey relies on the
	 * first occurrence of this separator ending the access-key part.
	 */
	private static final String UUID_SEPARATOR = "_";

	/**
	 * Guards the merge of each region context into the result and the first-exception slot in
	 * discover; being static, it is also contended by concurrent discover calls.
	 */
	private static final Object REGION_DISCOVERY_LOCK = new Object();
	/**
	 * Guards adds from parallel instance tasks into a region context's instance, volume and
	 * network-interface lists, which are plain lists written from several threads.
	 */
	private static final Object EC2_DISCOVERY_LOCK = new Object();
	/**
	 * Pause passed to Utils.sleepPeacefully between rereads of the recovery-point tag in
	 * getSavepointUuid.
	 */
	private static final int GET_UUID_RATE = 1000;
	/**
	 * Upper bound on the accumulated pause in getSavepointUuid; with these two values the tag is
	 * read 16 times before it gives up.
	 */
	private static final int GET_UUID_TIMEOUT = 15000;

	/**
	 * Full account discovery: selects regions, collects S3 buckets by region, then discovers each
	 * region in a queued task and merges the per-region contexts. Progress is reported per
	 * finished region. Throws when neither any EC2 region nor S3 was reachable; every other
	 * failure is also wrapped in HypervisorDiscoveryServiceException.
	 */
	public static AwsDiscoveryContext discover(final AwsDiscoveryItem di, final List<String> discoveryRegions, final DateTime timestamp,
						   final Integer regionThreadCount, final Integer otherThreadCount,
						   final HypervisorDiscoveryService hypervisorDiscoveryService,
						   final TaskExecutorService taskExecutorService,
						   final Alerter alerter) throws HypervisorDiscoveryServiceException {
		try {
			// An empty or null discoveryRegions means every region supported for the account type;
			// otherwise only listed names that are also supported survive.
			final List<SupportedRegion> finalDiscoveryRegions = getDiscoveryRegions(di.getType(), discoveryRegions);
			final String accessKey = di.getAccessKey();
			final String secretAccessKey = di.getSecretAccessKey();

			// Integer division reserves 80 progress points for regions: with 3 regions each
			// finished one adds 26, ending at 78; with more than 80 regions it is 0, and with no
			// regions the division throws ArithmeticException, which the outer catch wraps.
			final int progressPerRegion = 80 / finalDiscoveryRegions.size();

			final AwsDiscoveryContext resultContext = AwsDiscoveryContext.newEmpty();
			// One-element array so the lambdas can write it; access is serialized by
			// REGION_DISCOVERY_LOCK, and it ends holding the first non-null region exception in
			// completion order.
			final Throwable[] firstRegionAccessibilityCheckException = { null };
			// Atomic because region tasks set it concurrently; once true it stays true.
			final AtomicBoolean hasAccessibleEc2Region = new AtomicBoolean();
			boolean isS3Accessible = false;

			Throwable s3AccessibilityCheckException = null;

			Map<String, List<Bucket>> bucketsByRegion = null;

			// S3 listing is done only if at least one selected region supports S3; otherwise
			// isS3Accessible stays false and bucketsByRegion stays null.
			boolean supportsS3 = finalDiscoveryRegions.stream().anyMatch(SupportedRegion::isS3Supported);
			if (supportsS3) {
				// The listing client is built with a null region, since bucket listing is account
				// wide; per-region clients for object-lock queries are built later inside each
				// task.
				try (final S3Client s3Client = AwsUtils.createAmazonS3(accessKey, secretAccessKey, di.getType(), null)) {
					CollectS3EntitiesResponse collectS3EntitiesResponse = collectS3Buckets(s3Client, accessKey, otherThreadCount, taskExecutorService, alerter);
					isS3Accessible = collectS3EntitiesResponse.isAccessible();
					s3AccessibilityCheckException = collectS3EntitiesResponse.getAccessibilityCheckException();
					bucketsByRegion = collectS3EntitiesResponse.getBucketsByRegion();
				}
			}

			// The account id is resolved once, before any region task runs, and stored on the
			// discovery item that every model refers to.
			if (di.getAccountId() == null) {
				di.setAccountId(AwsUtils.getAccountId(accessKey, secretAccessKey));
			}

			// Caps concurrent region tasks at regionThreadCount; the acquire of all permits after
			// the loop doubles as the wait for completion.
			final Semaphore discoverySemaphore = new Semaphore(regionThreadCount);

			final AtomicInteger counter = new AtomicInteger(0);

			for (final SupportedRegion supportedRegion : finalDiscoveryRegions) {
				// Taking a permit before queueing means at most regionThreadCount region tasks are
				// pending or running; once all are held this loop blocks until a task's finally
				// returns one.
				discoverySemaphore.acquire();

				// Null when S3 listing failed or no bucket was located in this region, which skips
				// the region's bucket step below.
				final List<Bucket> regionBuckets = bucketsByRegion == null ? null : bucketsByRegion.get(supportedRegion.getName());

				final String taskName = Lang.get("aws.services.discovery.region.parallel.task", supportedRegion.getName());

				taskExecutorService.queue(taskName, BasicAccountInfo.create(), factory -> {
					try {
						// Each task fills its own context and touches the shared result only in
						// the locked merge, so collection code needs no locking of its own except
						// for parallel instance tasks.
						AwsDiscoveryContext context = AwsDiscoveryContext.newEmpty();

						final String regionId = supportedRegion.getName();

						alerter.l7info(prefixedBy(di), "aws.services.discovery.region.starting", regionId);

						// The region model's UUID is the raw region id, not a toUuid value, so
						// regions match across runs and across access keys by id alone.
						Region region = new Region();
						region
								.setUuid(regionId)
								.setName(resolveRegionName(regionId, di.getType()))
								.setDiscoveryItem(di)
								.setAdded(timestamp)
								.setUpdated(timestamp)
								.setCondition(CONDITION.NORMAL);
						context.getRegions().add(region);

						if (supportedRegion.isEc2Supported()) {
							// One EC2 client per region, closed when the region's EC2 collection
							// ends; parallel instance tasks share it and finish before
							// collectEc2Entities returns.
							try (final Ec2Client ec2 = AwsUtils.createAmazonEC2(accessKey, secretAccessKey, regionId)) {
								CollectEc2EntitiesResponse response = collectEc2Entities(context, ec2, region, timestamp, otherThreadCount, taskExecutorService, alerter);
								// compareAndSet(false, x) sets the flag when x is true and leaves
								// it unchanged otherwise, so one accessible region is enough.
								hasAccessibleEc2Region.compareAndSet(false, response.isAccessible());
								synchronized (REGION_DISCOVERY_LOCK) {
									// Only an empty slot is filled, so a region whose probe
									// succeeded (null exception) leaves it for a later failing
									// region.
									if (firstRegionAccessibilityCheckException[0] == null) {
										firstRegionAccessibilityCheckException[0] = response.getRegionAccessibilityCheckException();
									}
								}
							}
						}

						// Buckets are collected only for S3-capable regions that had buckets
						// located there; an EC2-inaccessible region still gets its buckets.
						if (supportedRegion.isS3Supported() && regionBuckets != null) {
							try (final S3Client s3Client = AwsUtils.createAmazonS3(accessKey, secretAccessKey, di.getType(), supportedRegion.getName())) {
								collectS3Entities(timestamp, alerter, context.getBuckets(), regionBuckets, region, s3Client);
							}
						}

						// Runs even when the region was marked INACCESSIBLE or collection stopped
						// partway, so whatever was gathered is merged.
						synchronized (REGION_DISCOVERY_LOCK) {
							resultContext.mergeFrom(context);
						}
					} finally {
						// The permit is returned in finally so that a failing task cannot block
						// the loop or the final wait; it is released before the progress update,
						// so the final wait covers merges but not progress reporting.
						discoverySemaphore.release();
					}

					try {
						// The counter gives completion order, not region order: the second region
						// to finish reports 2 × progressPerRegion whichever it was.
						final int progress = progressPerRegion * counter.incrementAndGet();
						hypervisorDiscoveryService.setProgress(di, progress);
					} catch (HypervisorDiscoveryServiceException e) {
						alerter.error(e);
					}
				});
			}

			// Wait for first acquire() to be finished and all tasks to be completed
			discoverySemaphore.acquire(regionThreadCount);
			// Take semaphore back before return
			discoverySemaphore.release(regionThreadCount);

			// Discovery fails only if no EC2 region passed the key-pair probe and S3 was not
			// reachable; inaccessible regions otherwise stay in the result with condition
			// INACCESSIBLE.
			if (!hasAccessibleEc2Region.get() && !isS3Accessible) {
				// Prefers the region probe failure and falls back to the S3 listing failure; both
				// may be null, for instance when no selected region supports EC2 or S3.
				final Throwable exception = ObjectUtils.firstNonNull(firstRegionAccessibilityCheckException[0], s3AccessibilityCheckException);
				throw new HypervisorDiscoveryServiceException(exception);
			}

			return resultContext;
		} catch (final Throwable t) {
			// Any failure, including interruption on the semaphore and the exception thrown just
			// above, leaves as HypervisorDiscoveryServiceException; the one from above is wrapped
			// a second time.
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Maps a region id to a localized name through the message key aws.region.<id>; the three
	 * listed types share one key space, and any other type throws FeatureNotSupportedException.
	 */
	public static String resolveRegionName(final String regionId, final AwsDiscoveryItem.TYPE type) {
		switch (type) {
			case NORMAL:
			case US_GOVCLOUD:
			case CHINA_BEIJING:
				return Lang.get("aws.region." + regionId);
		}

		throw new FeatureNotSupportedException("unsupported type: " + type);
	}

	/**
	 * Fills the region context with EC2 entities in dependency order: VPCs before subnets and
	 * security groups, and security groups, tags, zones and subnets before instances, because
	 * instance tasks resolve those by UUID from the context. The key-pair call doubles as the
	 * accessibility probe. Failures after the probe are logged and end collection, leaving what
	 * was gathered so far in the context.
	 */
	private static CollectEc2EntitiesResponse collectEc2Entities(final AwsDiscoveryContext context, final Ec2Client ec2, final Region region, final DateTime timestamp, final Integer threadCount, final TaskExecutorService taskExecutorService, final Alerter alerter) {
		boolean accessible = false;
		Throwable regionAccessibilityCheckException = null;
		try {

			final AwsDiscoveryItem di = region.getDiscoveryItem();

			final String regionId = region.getUuid();

			alerter.l7info(prefixedBy(region), "aws.services.discovery.key.pair.starting");

			DescribeKeyPairsResponse describeKeyPairsResult;

			// describeKeyPairs is the first call, so its outcome decides accessible and the
			// region's probe exception.
			try {
				describeKeyPairsResult = ec2.describeKeyPairs();
				accessible = true;
			} catch (Throwable t) {
				regionAccessibilityCheckException = t;

				final Throwable rootCause = Utils.getRootCause(t);
				// Authorization, permission, connection and certificate-path failures mean the
				// region cannot be reached with these credentials: the region is marked
				// INACCESSIBLE and nothing else is queried.
				if (AwsUtils.isNotAuthorizedException(t) || AwsUtils.isInsufficientPermissionsException(t) || Utils.isConnectionException(t) || rootCause instanceof CertPathBuilderException) {
					alerter.l7warn(prefixedBy(region), "aws.services.discovery.region.failed", Utils.getDescription(t));
					region.setCondition(CONDITION.INACCESSIBLE);
					return new CollectEc2EntitiesResponse(accessible, regionAccessibilityCheckException);
				} else {
					// Other failures are rethrown to the outer catch, which logs them; accessible
					// stays false and the exception is still reported.
					throw t;
				}
			}

			// Key pair UUIDs are built from the key name, so a renamed key appears as a delete
			// plus an insert in compare.
			for (KeyPairInfo keyPairInfo : describeKeyPairsResult.keyPairs()) {
				alerter.l7info(prefixedBy(region), "aws.services.discovery.key.pair.found", keyPairInfo.keyName(), keyPairInfo.keyFingerprint());
				KeyPair newKeyPair = new KeyPair()
						.setUuid(toUuid(di, regionId, keyPairInfo.keyName()))
						.setName(keyPairInfo.keyName())
						.setFingerprint(keyPairInfo.keyFingerprint())
						.setRegion(region)
						.setAdded(timestamp)
						.setUpdated(timestamp);
				newKeyPair.setCondition(CONDITION.NORMAL);
				context.getKeyPairs().add(newKeyPair);
			}

			alerter.l7info(prefixedBy(region), "aws.services.discovery.key.pair.finished");

			alerter.l7info(prefixedBy(region), "aws.services.discovery.availability.zone.starting");

			// Zone UUIDs use the zone name, which is what an instance placement reports, so
			// discoverInstance can find the zone by the same UUID.
			final DescribeAvailabilityZonesResponse describeAvailabilityZonesResult = ec2.describeAvailabilityZones();

			for (AvailabilityZone availabilityZone : describeAvailabilityZonesResult.availabilityZones()) {
				alerter.l7info(prefixedBy(region), "aws.services.discovery.availability.zone.found", availabilityZone.zoneName());
				com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone newAvailabilityZone = new com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone()
						.setUuid(toUuid(di, regionId, availabilityZone.zoneName()))
						.setName(availabilityZone.zoneName())
						.setState(availabilityZone.stateAsString())
						.setRegion(region)
						.setAdded(timestamp)
						.setUpdated(timestamp);
				context.getAvailabilityZones().add(newAvailabilityZone);
			}

			alerter.l7info(prefixedBy(region), "aws.services.discovery.availability.zone.finished");

			alerter.l7info(prefixedBy(region), "aws.services.discovery.vpc.starting");

			// Subnets are described per VPC with a vpc-id filter, so each subnet model is created
			// with its owning VPC already set.
			DescribeVpcsResponse describeVpcsResult = ec2.describeVpcs();
			for (Vpc awsVpc : describeVpcsResult.vpcs()) {
				alerter.l7info(prefixedBy(region), "aws.services.discovery.vpc.found", awsVpc.vpcId(), awsVpc.toString());
				com.company.product.hypervisors.aws.discovery.core.model.Vpc vpc = getVpc(di, timestamp, regionId, awsVpc);
				vpc.setRegion(region);
				context.getVpcs().add(vpc);

				alerter.l7info(prefixedBy(region), "aws.services.discovery.subnet.starting", vpc.getName());
				DescribeSubnetsRequest.Builder describeSubnetsRequest = DescribeSubnetsRequest.builder().filters(Filter.builder().name("vpc-id").values(vpc.getVpcId()).build());
				DescribeSubnetsResponse describeSubnetsResult = ec2.describeSubnets(describeSubnetsRequest.build());
				for (Subnet awsSubnet : describeSubnetsResult.subnets()) {
					alerter.l7info(prefixedBy(region), "aws.services.discovery.subnet.found", awsSubnet.subnetId(), awsSubnet.toString());
					com.company.product.hypervisors.aws.discovery.core.model.Subnet subnet = getSubnet(di, timestamp, regionId, awsSubnet);
					subnet.setVpc(vpc);
					context.getSubnets().add(subnet);
				}
				alerter.l7info(prefixedBy(region), "aws.services.discovery.subnet.finished", vpc.getName());
			}

			alerter.l7info(prefixedBy(region), "aws.services.discovery.vpc.finished");

			alerter.l7info(prefixedBy(region), "aws.services.discovery.sg.starting");

			// Security groups are described after all VPCs are in the context so that each group's
			// VPC can be resolved by UUID.
			final DescribeSecurityGroupsResponse describeSecurityGroupsResult = ec2.describeSecurityGroups();

			for (final SecurityGroup awsSecurityGroup : describeSecurityGroupsResult.securityGroups()) {
				alerter.l7info(prefixedBy(region), "aws.services.discovery.sg.found", awsSecurityGroup.groupName(), awsSecurityGroup.toString());
				final com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup securityGroup = new com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup();
				securityGroup
						.setUuid(toUuid(di, regionId, awsSecurityGroup.groupId()))
						.setGroupId(awsSecurityGroup.groupId())
						.setName(awsSecurityGroup.groupName())
						.setDescription(awsSecurityGroup.description())
						.setRegion(region)
						.setAdded(timestamp)
						.setUpdated(timestamp)
						.setCondition(CONDITION.NORMAL);
				if (awsSecurityGroup.vpcId() != null) {
					// getExistingItem throws when the VPC is not in the context; that exception
					// reaches the outer catch and ends the rest of this region's collection.
					com.company.product.hypervisors.aws.discovery.core.model.Vpc vpc = getExistingItem(context.getVpcs(), toUuid(di, regionId, awsSecurityGroup.vpcId()));
					securityGroup.setVpc(vpc);
					alerter.l7info(prefixedBy(region), "aws.services.discovery.sg.is.vpc", awsSecurityGroup.groupName(), vpc.getName());
				}
				context.getSecurityGroups().add(securityGroup);
			}

			alerter.l7info(prefixedBy(region), "aws.services.discovery.sg.finished");

			// get all available EC2 instance tags
			alerter.l7info(prefixedBy(region), "aws.services.discovery.tag.starting");
			// Only tags on instance resources are described; DescribeTags returns one entry per
			// resource and key, so the same key and value on several instances repeats.
			final DescribeTagsRequest.Builder describeTagsRequest = DescribeTagsRequest.builder().filters(
					Filter.builder().name("resource-type").values(Collections.singletonList("instance")).build()
			);
			final DescribeTagsResponse describeTagsResult = ec2.describeTags(describeTagsRequest.build());
			final List<Tag> tags = context.getTags();
			for (final TagDescription tagDescription : describeTagsResult.tags()) {
				alerter.l7info(prefixedBy(region), "aws.services.discovery.tag.found", tagDescription.key(), tagDescription.toString());
				final String tagUuid = createTagUuid(di, regionId, tagDescription);
				// The UUID is built from key and value, so repeated pairs collapse into one Tag
				// model that instances later share by reference.
				if (!contains(tags, tagUuid)) {
					final Tag tag = new Tag()
							.setUuid(tagUuid)
							.setTagKey(tagDescription.key())
							.setTagValue(tagDescription.value())
							.setRegion(region)
							.setAdded(timestamp)
							.setUpdated(timestamp);
					tag.setCondition(CONDITION.NORMAL);
					tags.add(tag);
				}
			}
			alerter.l7info(prefixedBy(region), "aws.services.discovery.tag.finished");

			alerter.l7info(prefixedBy(region), "aws.services.discovery.instance.starting", regionId);
			DescribeInstancesResponse describeInstancesResult = ec2.describeInstances();

			// Caps parallel instance tasks at threadCount; the acquire of all permits after the
			// loop waits for every queued task.
			final Semaphore discoverySemaphore = new Semaphore(threadCount);

			for (Reservation reservation : describeInstancesResult.reservations()) {
				for (Instance instance : reservation.instances()) {
					// Terminated and shutting-down instances are logged and skipped, so they
					// produce no model and compare treats a stored one as deleted.
					if (!InstanceStateName.TERMINATED.toString().equals(instance.state().nameAsString()) && !InstanceStateName.SHUTTING_DOWN.toString().equals(instance.state().nameAsString())) {
						discoverySemaphore.acquire();

						final String taskName = Lang.get("aws.services.discovery.instance.parallel.task", instance.instanceId());

						// Each instance is built in its own task against the shared EC2 client;
						// discoverInstance writes into the context only under EC2_DISCOVERY_LOCK.
						taskExecutorService.queue(taskName, BasicAccountInfo.create(), factory -> {
							try {
								discoverInstance(context, ec2, region, timestamp, alerter, di, regionId, instance);
							} finally {
								// Released in finally so that a failing instance does not hold its
								// permit and stall the final wait.
								discoverySemaphore.release();
							}
						});
					} else {
						alerter.l7warn(prefixedBy(region), "aws.services.discovery.instance.is.terminated", instance.instanceId());
					}
				}
			}

			// Wait for all tasks to be completed
			discoverySemaphore.acquire(threadCount);
			// Take semaphore back before return
			discoverySemaphore.release(threadCount);

			alerter.l7info(prefixedBy(region), "aws.services.discovery.instance.finished");

			alerter.l7info(prefixedBy(region), "aws.services.discovery.ami.starting", regionId);
			// Only images owned by the account are considered; they are grouped by the value of
			// the replica UUID tag into one Ami per replica.
			DescribeImagesRequest.Builder describeImagesRequest = DescribeImagesRequest.builder().owners(arl(OWNER_SELF));
			DescribeImagesResponse describeImagesResult = ec2.describeImages(describeImagesRequest.build());
			final Map<String, Ami> replicaAmiMap = new HashMap<>();
			for (Image image : describeImagesResult.images()) {
				alerter.l7info(prefixedBy(region), "aws.services.discovery.ami.found", image.imageId(), image.toString());
				String replicaUuid = getTagValue(image.tags(), "Nakivo.Uuid");
				// Images without that tag are not replicas: they are logged and left out of the
				// context.
				if (replicaUuid == null) {
					alerter.l7warn(prefixedBy(region), "aws.services.discovery.ami.no.replica.uuid", image.imageId());
					continue;
				}

				// When several images share a replica UUID the newest by creation date wins: its
				// id, name, origin and size replace the earlier ones, while replica UUID, region,
				// savepoints and updated stay from the first image.
				if (replicaAmiMap.containsKey(replicaUuid)) {
					final Ami ami = replicaAmiMap.get(replicaUuid);
					final DateTime added = new DateTime(image.creationDate());
					if (added.isAfter(ami.getAdded())) {
						ami
								.setUuid(toUuid(di, regionId, image.imageId()))
								.setAmiId(image.imageId())
								.setName(getName(image.tags(), image.imageId()))
								.setVirtualizationType(image.virtualizationTypeAsString())
								.setOriginInstanceId(getTagValue(image.tags(), "Nakivo.Origin"))
								.setAdded(added)
								.setSize(getAmiSize(image));
					}
				} else {
					// First image seen for this replica: savepoints are fetched here once per
					// replica, covering every owned image carrying the same replica tag value.
					final Ami ami = new Ami()
							.setUuid(toUuid(di, regionId, image.imageId()))
							.setReplicaUuid(replicaUuid)
							.setRegion(region)
							.setAmiId(image.imageId())
							.setName(getName(image.tags(), image.imageId()))
							.setVirtualizationType(image.virtualizationTypeAsString())
							.setOriginInstanceId(getTagValue(image.tags(), "Nakivo.Origin"))
							.setSavepoints(discoverSavepoints(ec2, replicaUuid, alerter))
							.setAdded(new DateTime(image.creationDate()))
							.setUpdated(timestamp)
							.setSize(getAmiSize(image));
					ami.setCondition(CONDITION.NORMAL);
					replicaAmiMap.put(replicaUuid, ami);
				}
			}

			// Replica AMIs are added only after all images are seen, so each replica UUID appears
			// once.
			context.getReplicaAmis().addAll(replicaAmiMap.values());

			alerter.l7info(prefixedBy(region), "aws.services.discovery.ami.finished");

		} catch (Throwable e) {
			alerter.error(e);
		}

		return new CollectEc2EntitiesResponse(accessible, regionAccessibilityCheckException);
	}

	/**
	 * Builds one Ec2Instance from an already described instance and adds it, with its volumes and
	 * network interfaces, to the shared region context. References to security groups, tags, zone
	 * and subnet are taken from the context by UUID. On failure a stub with only the UUID and
	 * condition INACCESSIBLE is added instead, which compare uses to drop the stored instance's
	 * children.
	 */
	private static void discoverInstance(final AwsDiscoveryContext context, final Ec2Client ec2, final Region region, final DateTime timestamp, final Alerter alerter, final AwsDiscoveryItem di, final String regionId, final Instance instance) {
		alerter.l7info(prefixedBy(region), "aws.services.discovery.instance.found", instance.instanceId(), instance.toString());
		final List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> instanceSecurityGroups = new ArrayList<>();
		// Groups not found in the context are dropped from the instance's list rather than created
		// here.
		for (GroupIdentifier groupIdentifier : instance.securityGroups()) {
			final com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup securityGroup = getItem(context.getSecurityGroups(), toUuid(di, regionId, groupIdentifier.groupId()));
			if (securityGroup != null) {
				instanceSecurityGroups.add(securityGroup);
			}
		}

		final List<Tag> instanceTags = new ArrayList<>();
		// Instance tags resolve to the shared Tag models built from DescribeTags through the same
		// key:::value UUID.
		for (final software.amazon.awssdk.services.ec2.model.Tag tag : instance.tags()) {
			final Tag instanceTag = getItem(context.getTags(), createTagUuid(di, regionId, tag));
			if (instanceTag != null) {
				instanceTags.add(instanceTag);
			}
		}

		String instanceUuid = toUuid(di, regionId, instance.instanceId());
		String instanceName = createName(instance.tags(), instance.instanceId());
		// With no placement the zone UUID ends in the text null, which matches no zone, so the
		// zone field stays null.
		String availabilityZoneId = instance.placement() != null ? instance.placement().availabilityZone() : null;

		try {
			// The state is mapped from its string name, the marketplace id is the first product
			// code if any, and core count and memory are derived from the instance type string by
			// AwsUtils.
			Ec2Instance ec2Instance = new Ec2Instance()
					.setRegion(region)
					.setUuid(instanceUuid)
					.setName(instanceName)
					.setNameTag(getNameTagValue(instance.tags()))
					.setInstanceId(instance.instanceId())
					.setState(Ec2Instance.STATE.getByValue(instance.state().nameAsString()))
					.setPublicIp(instance.publicIpAddress())
					.setPublicDns(instance.publicDnsName())
					.setPrivateIp(instance.privateIpAddress())
					.setPrivateDns(instance.privateDnsName())
					.setInstanceType(instance.instanceTypeAsString())
					.setVirtualizationType(instance.virtualizationTypeAsString())
					.setPlatform(instance.platformAsString())
					.setAvailabilityZone(getItem(context.getAvailabilityZones(), toUuid(di, regionId, availabilityZoneId)))
					.setSubnet(getItem(context.getSubnets(), toUuid(di, regionId, instance.subnetId())))
					.setSecurityGroups(instanceSecurityGroups)
					.setAdded(timestamp)
					.setUpdated(timestamp)
					.setMarketplaceId(instance.productCodes().isEmpty() ? null : instance.productCodes().get(0).productCodeId())
					.setKeyPairName(instance.keyName())
					.setTags(instanceTags)
					.setCoreCount(AwsUtils.getInstanceCpuCoreCount(instance.instanceTypeAsString()))
					.setMemorySize(AwsUtils.getInstanceMemorySize(instance.instanceTypeAsString()).longValue());
			ec2Instance.setCondition(CONDITION.NORMAL);

			// Volumes and interfaces are queried per instance and point back to this Ec2Instance;
			// the size is their sum in bytes and the address list is gathered afterwards.
			DiscoverVolumesAndNetworkInterfacesResponse response = discoverVolumesAndNetworkInterfaces(di, ec2, regionId, instance, ec2Instance, timestamp, alerter);
			ec2Instance.setSize(getInstanceSize(response.getVolumes()));
			ec2Instance.setIpAddresses(ec2Instance.collectIpAddresses());

			// Instance, volumes and interfaces are added under one lock hold, so the lists change
			// together.
			synchronized (EC2_DISCOVERY_LOCK) {
				context.getEc2Instances().add(ec2Instance);
				context.getVolumes().addAll(response.getVolumes());
				context.getNetworkInterfaces().addAll(response.getNetworkInterfaces());
			}
		} catch (Throwable e) {
			alerter.error(e);
			alerter.l7warn(prefixedBy(region), "aws.services.discovery.instance.is.broken", instance.instanceId());

			Ec2Instance inaccessibleInstance = new Ec2Instance()
					.setUuid(instanceUuid);
			inaccessibleInstance.setCondition(CONDITION.INACCESSIBLE);

			synchronized (EC2_DISCOVERY_LOCK) {
				context.getEc2Instances().add(inaccessibleInstance);
			}
		}
	}

	/**
	 * Turns the S3 buckets located in this region into bucket models with their object-lock
	 * support, appending them to resultList. A failure stops the loop and keeps the buckets added
	 * so far.
	 */
	private static void collectS3Entities(final DateTime timestamp, final Alerter alerter, final List<com.company.product.hypervisors.aws.discovery.core.model.Bucket> resultList, final List<Bucket> buckets, final Region region, final S3Client s3Client) {
		final String regionId = region.getUuid();

		alerter.l7info(prefixedBy(region), "aws.services.discovery.bucket.starting", regionId);
		try {
			for (Bucket s3Bucket : buckets) {
				// One GetObjectLockConfiguration call per bucket, through the region-specific
				// client.
				final Boolean supportObjectLock = isS3ObjectLockSupported(s3Client, s3Bucket, alerter);

				alerter.l7info(prefixedBy(region), "aws.services.discovery.bucket.found", s3Bucket.name(), region.getUuid(), supportObjectLock, s3Bucket.toString());
				com.company.product.hypervisors.aws.discovery.core.model.Bucket bucket = new com.company.product.hypervisors.aws.discovery.core.model.Bucket();
				bucket
						.setUuid(toUuid(region.getDiscoveryItem(), regionId, s3Bucket.name()))
						.setName(s3Bucket.name())
						.setRegion(region)
						.setAdded(timestamp)
						.setUpdated(timestamp)
						.setSupportObjectLock(supportObjectLock)
						.setCondition(CONDITION.NORMAL);

				resultList.add(bucket);
			}
		} catch (Throwable e) {
			alerter.error(e);
		}
		alerter.l7info(prefixedBy(region), "aws.services.discovery.bucket.finished");
	}

	/**
	 * Collects buckets for every region using provided S3 client
	 */
	private static CollectS3EntitiesResponse collectS3Buckets(final S3Client s3Client, final String accessKey, final Integer threadCount,
															  final TaskExecutorService taskExecutorService, final Alerter alerter) throws HypervisorDiscoveryServiceException {
		// Lists all buckets with one account-wide call, then looks up each bucket's location in
		// parallel tasks and groups buckets by region name. A listing failure gives an
		// inaccessible response with the exception and no map; per-bucket failures only drop that
		// bucket.
		List<Bucket> s3Buckets;
		try {
			alerter.l7info("aws.services.discovery.buckets.starting");
			s3Buckets = s3Client.listBuckets().buckets();
		} catch (Throwable t) {
			// Missing S3 permission is an expected case and is only warned about; other failures
			// are also logged in full.
			if (AwsUtils.isInsufficientPermissionsS3Exception(t)) {
				alerter.l7warn("aws.services.discovery.bucket.no.permission", accessKey);
			} else {
				alerter.error(t);
				alerter.l7warn("aws.services.discovery.bucket.failed", accessKey, t.getMessage());
			}

			return new CollectS3EntitiesResponse(false, t, null);
		}

		try {
			final Map<String, List<Bucket>> bucketsByRegion = new HashMap<>();

			final Semaphore discoverySemaphore = new Semaphore(threadCount);

			for (final Bucket s3Bucket : s3Buckets) {
				// Same bounded-parallelism pattern as in discover: a permit per queued task, then
				// all permits to wait for completion.
				discoverySemaphore.acquire();

				final String taskName = Lang.get("aws.services.discovery.buckets.parallel.task", s3Bucket.name());

				taskExecutorService.queue(taskName, BasicAccountInfo.create(), factory -> {
					try {
						alerter.l7info("aws.services.discovery.bucket.detail", s3Bucket.name());

						GetBucketLocationRequest bucketRequest = GetBucketLocationRequest.builder().bucket(s3Bucket.name()).build();
						String s3BucketRegion = s3Client.getBucketLocation(bucketRequest).locationConstraintAsString();

						// An empty location constraint is mapped to
						// SupportedRegions.DEFAULT_S3_REGION, so those buckets land under that
						// region's name in the map.
						if (StringUtils.isEmpty(s3BucketRegion)) {
							s3BucketRegion = SupportedRegions.DEFAULT_S3_REGION;
						}

						// The map is a plain HashMap written by several tasks, so inserts are
						// serialized on the map itself.
						synchronized (bucketsByRegion) {
							final List<Bucket> buckets = bucketsByRegion.computeIfAbsent(s3BucketRegion, k -> new ArrayList<>());
							buckets.add(s3Bucket);
						}
					} catch (Throwable t) {
						// Forbidden errors are expected for buckets the key cannot read and are
						// only warned about; the bucket is left out of every region.
						if (!AwsUtils.isForbiddenException(t)) {
							alerter.error(t);
						}
						alerter.l7warn("aws.services.discovery.bucket.does.not.exist", s3Bucket.name(), Utils.getDescription(t));
					} finally {
						discoverySemaphore.release();
					}
				});
			}

			// Wait for all tasks to be completed
			discoverySemaphore.acquire(threadCount);
			// Take semaphore back before return
			discoverySemaphore.release(threadCount);

			// Accessible as soon as listing succeeded, even if every location lookup failed and
			// the map is empty.
			return new CollectS3EntitiesResponse(true, null, bucketsByRegion);
		} catch (final Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Returns AwsUtils' reading of the bucket's object-lock configuration; a missing configuration
	 * gives false silently, and any other error is logged and also gives false.
	 */
	private static boolean isS3ObjectLockSupported(S3Client s3Client, Bucket s3Bucket, Alerter alerter) {
		try {
			return AwsUtils.isS3ObjectLockSupported(s3Client.getObjectLockConfiguration(GetObjectLockConfigurationRequest.builder().bucket(s3Bucket.name()).build()));
		} catch (Throwable t) {
			if (!AwsUtils.isObjectLockConfigurationNotFoundException(t)) {
				alerter.error(t);
			}
		}
		return false;
	}

	/**
	 * Sums EBS volume sizes in GiB over the block device mappings, skipping mappings without EBS
	 * or without a size, and converts to bytes.
	 */
	private static Long getAmiSize(final Image image) {
		Long amiSize = 0L;
		for (BlockDeviceMapping deviceMapping : image.blockDeviceMappings()) {
			EbsBlockDevice ebsBlockDevice = deviceMapping.ebs();
			if (ebsBlockDevice != null && ebsBlockDevice.volumeSize() != null) {
				amiSize += ebsBlockDevice.volumeSize();
			}
		}
		// Long arithmetic in bytes: mappings of 8 and 100 GiB give 108 × 1073741824 =
		// 115964116992.
		return amiSize * 1024 * 1024 * 1024;
	}

	/**
	 * Describes the volumes and network interfaces attached to one instance, each filtered by
	 * attachment.instance-id, and builds models pointing at ec2Instance. Nothing is added to a
	 * context here; the caller decides where the results go.
	 */
	private static DiscoverVolumesAndNetworkInterfacesResponse discoverVolumesAndNetworkInterfaces(final AwsDiscoveryItem di, final Ec2Client ec2, final String regionId, final Instance instance, final Ec2Instance ec2Instance, final DateTime timestamp, final Alerter alerter) {
		alerter.l7info("aws.services.discovery.volume.starting", instance.instanceId());
		// With no attached volumes this stays the immutable empty list, which the callers only
		// read.
		List<Volume> volumes = Collections.emptyList();
		DescribeVolumesRequest describeVolumesRequest = DescribeVolumesRequest.builder().filters(Filter.builder().name("attachment.instance-id").values(instance.instanceId()).build()).build();
		DescribeVolumesResponse describeVolumesResult = ec2.describeVolumes(describeVolumesRequest);
		List<software.amazon.awssdk.services.ec2.model.Volume> describedVolumes = describeVolumesResult.volumes();
		String rootDeviceName = instance.rootDeviceName();
		// Product codes on the instance trigger an extra DescribeVolumeAttribute call per volume
		// below.
		boolean instanceHasMarketplaceId = !instance.productCodes().isEmpty();

		if (!describedVolumes.isEmpty()) {
			volumes = new ArrayList<>(describedVolumes.size());
			for (software.amazon.awssdk.services.ec2.model.Volume awsVolume : describedVolumes) {
				alerter.l7info("aws.services.discovery.volume.found", awsVolume.volumeId(), awsVolume.toString());
				Volume volume = new Volume();
				String volumeUuid = toUuid(di, regionId, awsVolume.volumeId());
				Long sizeInGb = (long)awsVolume.size();

				String device = "";
				// The device is taken from the attachment for this instance; it stays empty if
				// none matches, and if several match the last one wins.
				for (VolumeAttachment volumeAttachment : awsVolume.attachments()) {
					if (volumeAttachment.instanceId().equals(instance.instanceId())) {
						device = volumeAttachment.device();
					}
				}

				String marketplaceId = null;
				// The volume's marketplace id is its first product code, or null when the instance
				// has none or the volume reports none.
				if (instanceHasMarketplaceId) {
					final DescribeVolumeAttributeRequest describeVolumeAttributeRequest = DescribeVolumeAttributeRequest.builder()
							.volumeId(awsVolume.volumeId())
							.attribute(VolumeAttributeName.PRODUCT_CODES)
							.build();
					final DescribeVolumeAttributeResponse describeVolumeAttributeResult = ec2.describeVolumeAttribute(describeVolumeAttributeRequest);
					if (!describeVolumeAttributeResult.productCodes().isEmpty()) {
						marketplaceId = describeVolumeAttributeResult.productCodes().get(0).productCodeId();
					}
				}

				// A volume is the root when its attachment device equals the instance's root
				// device name; a missing root device name marks no volume as root.
				volume
						.setEc2Instance(ec2Instance)
						.setUuid(volumeUuid)
						.setName(getName(awsVolume.tags(), awsVolume.volumeId()))
						.setVolumeId(awsVolume.volumeId())
						.setSizeInGb(sizeInGb)
						.setDevice(device)
						.setAdded(timestamp)
						.setUpdated(timestamp)
						.setIsRoot(rootDeviceName != null && rootDeviceName.equals(device))
						.setMarketplaceId(marketplaceId)
						.setCondition(CONDITION.NORMAL);
				volumes.add(volume);
			}
		}
		alerter.l7info("aws.services.discovery.volume.finished", instance.instanceId());

		alerter.l7info("aws.services.discovery.network.interface.starting", instance.instanceId());
		List<NetworkInterface> networkInterfaces = Collections.emptyList();
		// Interfaces attached to the instance; each keeps its VPC, zone and subnet as raw ids
		// rather than model references.
		DescribeNetworkInterfacesRequest describeNetworkInterfacesRequest = DescribeNetworkInterfacesRequest.builder().filters(Filter.builder().name("attachment.instance-id").values(instance.instanceId()).build()).build();
		DescribeNetworkInterfacesResponse describeNetworkInterfacesResult = ec2.describeNetworkInterfaces(describeNetworkInterfacesRequest);
		List<software.amazon.awssdk.services.ec2.model.NetworkInterface> describedNics = describeNetworkInterfacesResult.networkInterfaces();
		if (!describedNics.isEmpty()) {
			networkInterfaces = new ArrayList<>(describedNics.size());
			for (software.amazon.awssdk.services.ec2.model.NetworkInterface awsNetworkInterface : describedNics) {
				alerter.l7info("aws.services.discovery.network.interface.found", awsNetworkInterface.networkInterfaceId(), awsNetworkInterface.toString());
				NetworkInterface networkInterface = new NetworkInterface();
				String networkInterfaceUuid = toUuid(di, regionId, awsNetworkInterface.networkInterfaceId());

				networkInterface
						.setEc2Instance(ec2Instance)
						.setUuid(networkInterfaceUuid)
						.setName(getName(awsNetworkInterface.tagSet(), awsNetworkInterface.networkInterfaceId()))
						.setNetworkInterfaceId(awsNetworkInterface.networkInterfaceId())
						.setMacAddress(awsNetworkInterface.macAddress())
						.setPrivateIpAddresses(getPrivateIpAddresses(awsNetworkInterface))
						.setVpcId(awsNetworkInterface.vpcId())
						.setAvailabilityZoneId(awsNetworkInterface.availabilityZone())
						.setSubnetId(awsNetworkInterface.subnetId())
						.setSecurityGroupIds(CommonUtils.getItemString(awsNetworkInterface.groups().stream().map(GroupIdentifier::groupId).collect(Collectors.toList())))
						.setAdded(timestamp)
						.setUpdated(timestamp)
						.setCondition(CONDITION.NORMAL);
				networkInterfaces.add(networkInterface);
			}
		}
		alerter.l7info("aws.services.discovery.network.interface.finished", instance.instanceId());

		return new DiscoverVolumesAndNetworkInterfacesResponse(volumes, networkInterfaces);
	}
	/**
	 * Collects the private addresses of an interface; a null or empty address list gives a new
	 * empty list.
	 */
	private static List<String> getPrivateIpAddresses(final software.amazon.awssdk.services.ec2.model.NetworkInterface awsNetworkInterface) {
		final List<String> privateIpAddresses;
		if (awsNetworkInterface.privateIpAddresses() == null || awsNetworkInterface.privateIpAddresses().isEmpty()) {
			privateIpAddresses = new ArrayList<>();
		} else {
			privateIpAddresses = awsNetworkInterface.privateIpAddresses().stream().map(NetworkInterfacePrivateIpAddress::privateIpAddress).collect(Collectors.toList());
		}
		return privateIpAddresses;
	}

	/**
	 * Discovers VPC using EC2 client.
	 */
	public static com.company.product.hypervisors.aws.discovery.core.model.Vpc discoverVpc(final AwsDiscoveryItem di, final String regionId, final String vpcId, final DateTime timestamp, final Alerter alerter) {
		// Describes one VPC by id with a client made from the item's keys and returns its model,
		// or null when none is returned. The model has no region set.
		try (final Ec2Client ec2 = AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), regionId)) {
			final DescribeVpcsRequest describeVpcsRequest = DescribeVpcsRequest.builder().vpcIds(vpcId).build();

			alerter.l7info("aws.services.discovery.vpc.starting");

			final DescribeVpcsResponse describeVpcsResult = ec2.describeVpcs(describeVpcsRequest);
			if (describeVpcsResult.vpcs().isEmpty()) {
				return null;
			}

			final Vpc awsVpc = describeVpcsResult.vpcs().get(0);

			alerter.l7info("aws.services.discovery.vpc.found", awsVpc.vpcId(), awsVpc.toString());

			final com.company.product.hypervisors.aws.discovery.core.model.Vpc vpc = getVpc(di, timestamp, regionId, awsVpc);

			alerter.l7info("aws.services.discovery.vpc.finished");

			return vpc;
		}
	}

	/**
	 * Builds a VPC model shared by full and single discovery: UUID from the VPC id, name from the
	 * Name tag or the id, and createdByProduct from the presence of a marker tag. Region is left
	 * to the caller.
	 */
	private static com.company.product.hypervisors.aws.discovery.core.model.Vpc getVpc(final AwsDiscoveryItem di, final DateTime timestamp, final String regionId, final Vpc awsVpc) {
		final com.company.product.hypervisors.aws.discovery.core.model.Vpc vpc = new com.company.product.hypervisors.aws.discovery.core.model.Vpc();

		vpc
				.setUuid(toUuid(di, regionId, awsVpc.vpcId()))
				.setName(getName(awsVpc.tags(), awsVpc.vpcId()))
				.setCidrBlock(awsVpc.cidrBlock())
				.setVpcId(awsVpc.vpcId())
				.setAdded(timestamp)
				.setUpdated(timestamp)
				.setCreatedByProduct(isProductCreated(awsVpc.tags()))
				.setCondition(CONDITION.NORMAL);
		return vpc;
	}

	/**
	 * Discovers subnet using EC2 client.
	 */
	public static com.company.product.hypervisors.aws.discovery.core.model.Subnet discoverSubnet(final AwsDiscoveryItem di, final String regionId, final String subnetId, final DateTime timestamp, final Alerter alerter) {
		// Describes one subnet by id and returns its model, or null when none is returned; the
		// model has no VPC set.
		try (final Ec2Client ec2 = AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), regionId)) {
			final DescribeSubnetsRequest describeSubnetsRequest = DescribeSubnetsRequest.builder().subnetIds(subnetId).build();

			alerter.l7info("aws.services.discovery.subnet.starting2", subnetId);

			final DescribeSubnetsResponse describeSubnetsResult = ec2.describeSubnets(describeSubnetsRequest);
			if (describeSubnetsResult.subnets().isEmpty()) {
				return null;
			}

			final Subnet awsSubnet = describeSubnetsResult.subnets().get(0);

			alerter.l7info("aws.services.discovery.subnet.found", awsSubnet.subnetId(), awsSubnet.toString());

			final com.company.product.hypervisors.aws.discovery.core.model.Subnet subnet = getSubnet(di, timestamp, regionId, awsSubnet);

			alerter.l7info("aws.services.discovery.subnet.finished", subnetId);

			return subnet;
		}
	}

	/**
	 * Builds a subnet model: UUID from the subnet id, name from the Name tag or the id, zone taken
	 * as the subnet's availability zone id. The VPC reference is left to the caller.
	 */
	private static com.company.product.hypervisors.aws.discovery.core.model.Subnet getSubnet(final AwsDiscoveryItem di, final DateTime timestamp, final String regionId, final Subnet awsSubnet) {
		final com.company.product.hypervisors.aws.discovery.core.model.Subnet subnet = new com.company.product.hypervisors.aws.discovery.core.model.Subnet();
		final String subnetUuid = toUuid(di, regionId, awsSubnet.subnetId());

		subnet
				.setUuid(subnetUuid)
				.setName(getName(awsSubnet.tags(), awsSubnet.subnetId()))
				.setCidrBlock(awsSubnet.cidrBlock())
				.setSubnetId(awsSubnet.subnetId())
				.setAvailabilityZoneId(awsSubnet.availabilityZoneId())
				.setAdded(timestamp)
				.setUpdated(timestamp)
				.setCreatedByProduct(isProductCreated(awsSubnet.tags()))
				.setCondition(CONDITION.NORMAL);
		return subnet;
	}

	/**
	 * Collects information about one instance using EC2 client.
	 */
	public static AwsDiscoveryContext discoverInstance(final AwsDiscoveryItem di, final String regionId, final String instanceId, final DateTime timestamp, final Alerter alerter) {
		// Rediscovers a single instance with its own client and returns a context holding it, its
		// security groups, tags, volumes and interfaces. Region, zone, subnet and VPC references
		// are UUID-only stubs, which compare's dependant updates replace with stored objects when
		// their UUIDs match. The other lists stay empty.
		final String accessKey = di.getAccessKey();
		final String secretAccessKey = di.getSecretAccessKey();
		try (final Ec2Client ec2 = AwsUtils.createAmazonEC2(accessKey, secretAccessKey, regionId)) {
			final List<Region> regions = new ArrayList<>();
			final List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> availabilityZones = new ArrayList<>();
			final List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> securityGroups = new ArrayList<>();
			final List<Ec2Instance> ec2Instances = new ArrayList<>();
			final List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> vpcs = new ArrayList<>();
			final List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> subnets = new ArrayList<>();
			final List<Volume> volumes = new ArrayList<>();
			final List<NetworkInterface> networkInterfaces = new ArrayList<>();
			final List<KeyPair> keyPairs = new ArrayList<>();
			final List<Ami> replicaAmis = new ArrayList<>();
			final List<Tag> tags = new ArrayList<>();
			final List<com.company.product.hypervisors.aws.discovery.core.model.Bucket> buckets = new ArrayList<>();

			alerter.l7info("aws.services.discovery.instance.accounting", instanceId);
			DescribeInstancesRequest describeInstancesRequest = DescribeInstancesRequest.builder().instanceIds(instanceId).build();
			DescribeInstancesResponse describeInstancesResult;
			try {
				// A not-found error returns a context with only an empty instance list set, which
				// compare sees as the instance being gone.
				describeInstancesResult = ec2.describeInstances(describeInstancesRequest);
			} catch (AwsServiceException e) {
				if (AwsUtils.isInstanceNotFoundException(e)) {
					return new AwsDiscoveryContext().setEc2Instances(ec2Instances);
				}
				throw e;
			}
			for (Reservation reservation : describeInstancesResult.reservations()) {
				for (Instance instance : reservation.instances()) {
					alerter.l7info("aws.services.discovery.instance.found", instance.instanceId(), instance.toString());
					// Terminated or shutting-down instances are skipped, so the returned context
					// has no instance at all.
					if (InstanceStateName.TERMINATED.toString().equals(instance.state().nameAsString()) || InstanceStateName.SHUTTING_DOWN.toString().equals(instance.state().nameAsString())) {
						alerter.l7warn("aws.services.discovery.instance.is.terminated", instance.instanceId());
						continue;
					}
					final String instanceUuid = toUuid(di, regionId, instance.instanceId());
					final String instanceName = createName(instance.tags(), instance.instanceId());
					final String availabilityZoneId = instance.placement() != null ? instance.placement().availabilityZone() : null;

					alerter.l7info("aws.services.discovery.sg.starting");
					DescribeSecurityGroupsRequest describeSecurityGroupsRequest = DescribeSecurityGroupsRequest.builder().build();

					// Instances in a subnet are treated as VPC instances and their groups are
					// requested by id; without a subnet they are requested by name.
					if (instance.subnetId() != null) { // for VPC
						describeSecurityGroupsRequest = describeSecurityGroupsRequest.toBuilder()
								.groupIds(
										instance.securityGroups().stream()
												.map(GroupIdentifier::groupId)
												.collect(Collectors.toList())
								).build();
					} else { // for EC2-Classic
						describeSecurityGroupsRequest = describeSecurityGroupsRequest.toBuilder()
								.groupNames(
										instance.securityGroups().stream()
												.map(GroupIdentifier::groupName)
												.collect(Collectors.toList())
								).build();
					}

					DescribeSecurityGroupsResponse describeSecurityGroupsResult = ec2.describeSecurityGroups(describeSecurityGroupsRequest);

					for (final SecurityGroup awsSecurityGroup : describeSecurityGroupsResult.securityGroups()) {
						alerter.l7info("aws.services.discovery.sg.found", awsSecurityGroup.groupName(), awsSecurityGroup.toString());
						final com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup securityGroup = new com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup();
						// The group's region and VPC are stubs carrying only a UUID.
						securityGroup
								.setUuid(toUuid(di, regionId, awsSecurityGroup.groupId()))
								.setGroupId(awsSecurityGroup.groupId())
								.setName(awsSecurityGroup.groupName())
								.setDescription(awsSecurityGroup.description())
								.setRegion(new Region().setUuid(regionId))
								.setAdded(timestamp)
								.setUpdated(timestamp)
								.setCondition(CONDITION.NORMAL);
						if (awsSecurityGroup.vpcId() != null) {
							securityGroup.setVpc(new com.company.product.hypervisors.aws.discovery.core.model.Vpc().setUuid(toUuid(di, regionId, awsSecurityGroup.vpcId())));
						}
						securityGroups.add(securityGroup);
					}
					alerter.l7info("aws.services.discovery.sg.finished");
					// Groups are resolved by UUID from the list just described; one not returned
					// by the call is left out.
					final List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> instanceSecurityGroups = new ArrayList<>();
					for (GroupIdentifier groupIdentifier : instance.securityGroups()) {
						final com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup securityGroup = getItem(securityGroups, toUuid(di, regionId, groupIdentifier.groupId()));
						if (securityGroup != null) {
							instanceSecurityGroups.add(securityGroup);
						}
					}

					// get all instance tags
					alerter.l7info("aws.services.discovery.tag.starting");
					// Filters on both resource type and this instance's id, so only its tags are
					// described.
					final DescribeTagsRequest.Builder describeTagsRequest = DescribeTagsRequest.builder().filters(
							Filter.builder().name("resource-type").values(Collections.singletonList("instance")).build(),
							Filter.builder().name("resource-id").values(Collections.singletonList(instance.instanceId())).build()
					);
					final DescribeTagsResponse describeTagsResult = ec2.describeTags(describeTagsRequest.build());
					for (final TagDescription tagDescription : describeTagsResult.tags()) {
						alerter.l7info("aws.services.discovery.tag.found", tagDescription.key(), tagDescription.toString());
						final String tagUuid = createTagUuid(di, regionId, tagDescription);
						if (!contains(tags, tagUuid)) {
							final Tag tag = new Tag()
									.setUuid(tagUuid)
									.setRegion(new Region().setUuid(regionId))
									.setTagKey(tagDescription.key())
									.setTagValue(tagDescription.value())
									.setAdded(timestamp)
									.setUpdated(timestamp);
							tag.setCondition(CONDITION.NORMAL);
							tags.add(tag);
						}
					}
					alerter.l7info("aws.services.discovery.tag.finished");
					final List<Tag> instanceTags = new ArrayList<>();
					for (final software.amazon.awssdk.services.ec2.model.Tag tag : instance.tags()) {
						final Tag instanceTag = getItem(tags, createTagUuid(di, regionId, tag));
						if (instanceTag != null) {
							instanceTags.add(instanceTag);
						}
					}

					try {
						// The zone stub is created even without a placement, with a UUID ending in
						// the text null; the subnet stub is null when the instance has no subnet.
						Ec2Instance ec2Instance = new Ec2Instance()
								.setRegion(new Region().setUuid(regionId))
								.setUuid(instanceUuid)
								.setName(instanceName)
								.setNameTag(getNameTagValue(instance.tags()))
								.setInstanceId(instance.instanceId())
								.setState(Ec2Instance.STATE.getByValue(instance.state().nameAsString()))
								.setPublicIp(instance.publicIpAddress())
								.setPublicDns(instance.publicDnsName())
								.setPrivateIp(instance.privateIpAddress())
								.setPrivateDns(instance.privateDnsName())
								.setInstanceType(instance.instanceTypeAsString())
								.setVirtualizationType(instance.virtualizationTypeAsString())
								.setPlatform(instance.platformAsString())
								.setAvailabilityZone(new com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone().setUuid(toUuid(di, regionId, availabilityZoneId)))
								.setSubnet(instance.subnetId() == null ? null : new com.company.product.hypervisors.aws.discovery.core.model.Subnet().setUuid(toUuid(di, regionId, instance.subnetId())))
								.setSecurityGroups(instanceSecurityGroups)
								.setAdded(timestamp)
								.setUpdated(timestamp)
								.setMarketplaceId(instance.productCodes().isEmpty() ? null : instance.productCodes().get(0).productCodeId())
								.setKeyPairName(instance.keyName())
								.setTags(instanceTags)
								.setCoreCount(AwsUtils.getInstanceCpuCoreCount(instance.instanceTypeAsString()))
								.setMemorySize(AwsUtils.getInstanceMemorySize(instance.instanceTypeAsString()).longValue());
						ec2Instance.setCondition(CONDITION.NORMAL);

						DiscoverVolumesAndNetworkInterfacesResponse response = discoverVolumesAndNetworkInterfaces(di, ec2, regionId, instance, ec2Instance, timestamp, alerter);
						ec2Instance.setSize(getInstanceSize(response.getVolumes()));
						ec2Instance.setIpAddresses(ec2Instance.collectIpAddresses());

						ec2Instances.add(ec2Instance);
						volumes.addAll(response.getVolumes());
						networkInterfaces.addAll(response.getNetworkInterfaces());
					} catch (Throwable e) {
						alerter.error(e);
						alerter.l7warn("aws.services.discovery.instance.is.broken", instance.instanceId());

						Ec2Instance inaccessibleInstance = new Ec2Instance().setUuid(instanceUuid);
						inaccessibleInstance.setCondition(CONDITION.INACCESSIBLE);
						ec2Instances.add(inaccessibleInstance);
					}
				}
			}
			// Every list is set, even empty ones, so callers can iterate the result without null
			// checks.
			return new AwsDiscoveryContext()
					.setRegions(regions)
					.setEc2Instances(ec2Instances)
					.setVolumes(volumes)
					.setVpcs(vpcs)
					.setSubnets(subnets)
					.setAvailabilityZones(availabilityZones)
					.setSecurityGroups(securityGroups)
					.setNetworkInterfaces(networkInterfaces)
					.setKeyPairs(keyPairs)
					.setReplicaAmis(replicaAmis)
					.setTags(tags)
					.setBuckets(buckets);
		}
	}

	/**
	 * Collects savepoints of a replica using provided EC2 client.
	 */
	public static List<Savepoint> discoverSavepoints(final Ec2Client ec2, final String replicaUuid, final Alerter alerter) throws AwsDiscoveryServiceException {
		// Finds all account-owned images whose replica UUID tag equals replicaUuid and turns each
		// into a Savepoint, in the order returned. getSavepoint may wait for a tag and throws if
		// it never appears.
		DescribeImagesRequest describeImagesRequest = DescribeImagesRequest.builder().owners(arl(OWNER_SELF)).filters(
				Filter.builder().name(TAG_FILTER_PREFIX + "Nakivo.Uuid").values(arl(replicaUuid)).build()
		).build();
		DescribeImagesResponse describeImagesResult = ec2.describeImages(describeImagesRequest);

		List<Savepoint> savepoints = new ArrayList<>();
		for (Image image : describeImagesResult.images()) {
			Savepoint savepoint = getSavepoint(image, alerter);
			savepoints.add(savepoint);
		}

		return savepoints;
	}

	/**
	 * Collects savepoint using EC2 client.
	 */
	public static Savepoint discoverSavepoint(final AwsDiscoveryItem di, final String regionId, final String imageId, final Alerter alerter) throws AwsDiscoveryServiceException {
		// Looks up one account-owned image by id; an image-not-found error or an empty result
		// gives null, and other errors propagate.
		final String accessKey = di.getAccessKey();
		final String secretAccessKey = di.getSecretAccessKey();
		try (final Ec2Client ec2 = AwsUtils.createAmazonEC2(accessKey, secretAccessKey, regionId)) {
			final DescribeImagesRequest describeImagesRequest = DescribeImagesRequest.builder().owners(arl(OWNER_SELF)).imageIds(imageId).build();
			final DescribeImagesResponse describeImagesResult;
			try {
				describeImagesResult = ec2.describeImages(describeImagesRequest);
			} catch (Throwable t) {
				if (AwsUtils.isAmiNotFoundException(t)) {
					return null;
				} else {
					throw t;
				}
			}
			if (describeImagesResult.images().isEmpty()) {
				return null;
			}
			// Only the first image returned is used; a single id is requested, so at most one is
			// expected.
			return getSavepoint(describeImagesResult.images().get(0), alerter);
		}
	}

	/**
	 * Builds a full savepoint from an image: UUID from the recovery-point tag, disks from EBS
	 * mappings that have a snapshot, and NICs parsed from network tags. A malformed NIC entry
	 * discards all NICs instead of failing the savepoint.
	 */
	private static Savepoint getSavepoint(final Image image, final Alerter alerter) throws AwsDiscoveryServiceException {
		// Can block and throw AwsDiscoveryServiceException when the recovery-point tag is missing.
		String uuid = getSavepointUuid(image);
		String name = image.imageId();

		Savepoint savepoint = new Savepoint()
				.setUuid(uuid)
				.setType(Savepoint.TYPE.FULL)
				.setName(name)
				.setVirtualizationType(image.virtualizationTypeAsString())
				.setInstanceType(AwsUtils.getDefaultInstanceType(image.virtualizationTypeAsString()))
				.setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
				.setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
				.setChecked(null)
				.setCreated(new DateTime(image.creationDate()))
				.setMetadata(null);

		// Only mappings with an EBS snapshot become disks; instance-store and snapshot-less
		// mappings are skipped.
		List<Disk> disks = new ArrayList<>(image.blockDeviceMappings().size());
		String rootDeviceName = image.rootDeviceName();
		for (BlockDeviceMapping blockDeviceMapping : image.blockDeviceMappings()) {
			if (blockDeviceMapping.ebs() != null && blockDeviceMapping.ebs().snapshotId() != null) {
				String device = blockDeviceMapping.deviceName();
				// Capacity is GiB × 1024 × 1024 in KB, so an 8 GiB volume gives 8388608; the root
				// flag follows the image's root device name.
				Disk disk = new Disk()
						.setIdentifier(device)
						.setName(device)
						.setCapacityInKb((long)blockDeviceMapping.ebs().volumeSize() * 1024 * 1024)
						.setIsRoot(rootDeviceName != null && rootDeviceName.equals(device))
						.setSavepoint(savepoint);
				disks.add(disk);
			}
		}

		// NIC metadata, optional field. Default empty list
		List<Nic> nics = new ArrayList<>();
		// Raw map from NIC id to a map of field name to string, built by getNetworkInfoFromTags.
		Map tags = getNetworkInfoFromTags(image.tags());
		if (!tags.isEmpty()) {
			for (Object nicId : tags.keySet()) {
				try {
					// The id classic marks an entry without private IP, subnet or VPC, so only
					// zone and security groups are read for it.
					boolean isClassic = nicId.equals("classic");
					Map nicInfos = (Map) tags.get(nicId);
					Nic nic = new Nic()
							.setIdentifier(nicId.toString())
							.setName(nicId.toString())
							.setAvailabilityZoneId(nicInfos.get("az").toString())
							.setNetworkInterfaceId(nicId.toString())
							.setPrimaryIp(isClassic ? null : nicInfos.get("pi").toString())
							.setSecurityGroupIds(nicInfos.get("sg").toString())
							.setSubnetId(isClassic ? null : nicInfos.get("subnet").toString())
							.setVpcId(isClassic ? null : nicInfos.get("vpc").toString())
							.setNetworkVid(null)
							.setSavepoint(savepoint);
					nics.add(nic);
				} catch (Exception ex) {
					alerter.l7warn("aws.services.discovery.image.nic.tags.is.invalid", image.imageId());
					nics.clear();
					break;
				}
			}
		}
		savepoint
				.setVirtualDisks(disks)
				.setVirtualNics(nics);
		return savepoint;
	}

	/**
	 * Reads the recovery-point tag from the image, sleeping between attempts; the tag list is that
	 * of the image passed in.
	 */
	private static String getSavepointUuid(final Image image) throws AwsDiscoveryServiceException {
		int waited = 0;
		// waited goes 0, 1000, …, 15000 at each read, so there are 16 reads and 16 sleeps before
		// the exception is thrown.
		do {
			String uuid = getTagValue(image.tags(), "Nakivo.RecoveryPoint");
			if (uuid != null) {
				return uuid;
			}
			Utils.sleepPeacefully(GET_UUID_RATE);
			waited += GET_UUID_RATE;
		} while (waited <= GET_UUID_TIMEOUT);
		throw new AwsDiscoveryServiceException(Lang.get("aws.services.ami.add.sp.cannot.find.uuid", image.imageId()));
	}

	/**
	 * Parses per-NIC network info from image tags into a map keyed by NIC id. NIC tags hold
	 * colon-separated parts, security-group tags hold colon-separated group ids. Both kinds for
	 * the same NIC id merge into one inner map, whatever order the tags come in.
	 */
	private static Map getNetworkInfoFromTags(List<software.amazon.awssdk.services.ec2.model.Tag> awsTags) {
		Map tags = new HashMap();
		Map valuesMap;
		String tagKey;
		String[] tagValues;
		String networkInterfaceId;
		for (software.amazon.awssdk.services.ec2.model.Tag tag : awsTags) {
			// A fresh map for each tag, replaced below by the existing one when this NIC id was
			// already seen.
			valuesMap = new HashMap();
			tagKey = tag.key();
			networkInterfaceId = null;
			if (tagKey.startsWith("Nakivo.Nic:")) {
				// The NIC id is the text between the first and second colon of the key, so a key
				// ending in :eni-1 gives eni-1.
				networkInterfaceId = tagKey.split(":")[1];
				if (tags.containsKey(networkInterfaceId)) {
					valuesMap = (Map) tags.get(networkInterfaceId);
				}
				// Value contains network info
				tagValues = tag.value().split(":");
				for (String value : tagValues) {
					if (value.startsWith("vpc")) {
						valuesMap.put("vpc", value);
					} else if (value.startsWith("subnet")) {
						valuesMap.put("subnet", value);
					} else if (value.startsWith("pi")) {
						// Only the text after the first hyphen is kept, so the address itself must
						// not contain a hyphen.
						valuesMap.put("pi", value.split("-")[1]);
					} else {
						valuesMap.put("az", value);
					}
				}
			} else if (tagKey.startsWith("Nakivo.Security.Groups:")) {
				networkInterfaceId = tagKey.split(":")[1];
				if (tags.containsKey(networkInterfaceId)) {
					valuesMap = (Map) tags.get(networkInterfaceId);
				}
				// Value contains SG info
				String tagValue = tag.value();
				if (tagValue != null && !tagValue.equals("")) {
					// Colons become commas, so sg-1:sg-2 is stored as sg-1,sg-2; an empty value
					// adds nothing.
					valuesMap.put("sg", tagValue.replaceAll(":", ","));
				}
			}
			// Entries with no recognized parts are not stored, so other tags never create a NIC.
			if (networkInterfaceId != null && !valuesMap.isEmpty()) {
				tags.put(networkInterfaceId, valuesMap);
			}
		}
		return tags;
	}

	/**
	 * Collects AMI using EC2 client.
	 */
	public static Ami discoverImage(final AwsDiscoveryItem di, final String regionId, final String imageId, final DateTime timestamp) {
		// Describes one image by id, with no owner filter, into an Ami; not-found errors and empty
		// results give null. Unlike replica discovery this does not set replica UUID, region or
		// savepoints.
		final String accessKey = di.getAccessKey();
		final String secretAccessKey = di.getSecretAccessKey();
		try (final Ec2Client ec2 = AwsUtils.createAmazonEC2(accessKey, secretAccessKey, regionId)) {
			final DescribeImagesRequest describeImagesRequest = DescribeImagesRequest.builder().imageIds(imageId).build();
			final DescribeImagesResponse describeImagesResult;
			try {
				describeImagesResult = ec2.describeImages(describeImagesRequest);
			} catch (Throwable t) {
				if (AwsUtils.isAmiNotFoundException(t)) {
					return null;
				} else {
					throw t;
				}
			}
			if (describeImagesResult.images().isEmpty()) {
				return null;
			}
			final Image image = describeImagesResult.images().get(0);
			// The origin tag value may be null when the image lacks it.
			final String originInstanceId = getTagValue(image.tags(), "Nakivo.Origin");
			final Ami result = new Ami()
					.setUuid(toUuid(di, regionId, image.imageId()))
					.setAmiId(image.imageId())
					.setName(getName(image.tags(), image.imageId()))
					.setVirtualizationType(image.virtualizationTypeAsString())
					.setOriginInstanceId(originInstanceId)
					.setAdded(new DateTime(image.creationDate()))
					.setUpdated(timestamp)
					.setSize(getAmiSize(image));
			result.setCondition(CONDITION.NORMAL);
			return result;
		}
	}

	/**
	 * Diffs a fresh context against the stored one into insert, delete and update contexts. Items
	 * are matched by UUID, ignoring the access-key prefix (AMIs by replica UUID); updates are the
	 * stored objects with fresh values copied onto them. The stored context and the new items are
	 * mutated while their references are re-pointed at stored objects.
	 */
	public static AwsComparedContext compare(AwsDiscoveryContext newContext, AwsDiscoveryContext initialContext) {
		final List<Region> insertRegions = new ArrayList<>();
		final List<Ec2Instance> insertEc2Instances = new ArrayList<>();
		final List<Volume> insertVolumes = new ArrayList<>();
		final List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> insertVpcs = new ArrayList<>();
		final List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> insertSubnets = new ArrayList<>();
		final List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> insertAvailabilityZones = new ArrayList<>();
		final List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> insertSecurityGroups = new ArrayList<>();
		final List<NetworkInterface> insertNetworkInterfaces = new ArrayList<>();
		final List<KeyPair> insertKeyPairs = new ArrayList<>();
		final List<Ami> insertReplicaAmis = new ArrayList<>();
		final List<Tag> insertTags = new ArrayList<>();
		final List<com.company.product.hypervisors.aws.discovery.core.model.Bucket> insertBuckets = new ArrayList<>();

		final List<Region> deleteRegions = new ArrayList<>();
		final List<Ec2Instance> deleteEc2Instances = new ArrayList<>();
		final List<Volume> deleteVolumes = new ArrayList<>();
		final List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> deleteVpcs = new ArrayList<>();
		final List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> deleteSubnets = new ArrayList<>();
		final List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> deleteAvailabilityZones = new ArrayList<>();
		final List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> deleteSecurityGroups = new ArrayList<>();
		final List<NetworkInterface> deleteNetworkInterfaces = new ArrayList<>();
		final List<KeyPair> deleteKeyPairs = new ArrayList<>();
		final List<Ami> deleteReplicaAmis = new ArrayList<>();
		final List<Tag> deleteTags = new ArrayList<>();
		final List<com.company.product.hypervisors.aws.discovery.core.model.Bucket> deleteBuckets = new ArrayList<>();

		final List<Region> updateRegions = new ArrayList<>();
		final List<Ec2Instance> updateEc2Instances = new ArrayList<>();
		final List<Ec2Instance> addressChangedEc2Instances = new ArrayList<>();
		final List<Volume> updateVolumes = new ArrayList<>();
		final List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> updateVpcs = new ArrayList<>();
		final List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> updateSubnets = new ArrayList<>();
		final List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> updateAvailabilityZones = new ArrayList<>();
		final List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> updateSecurityGroups = new ArrayList<>();
		final List<NetworkInterface> updateNetworkInterfaces = new ArrayList<>();
		final List<KeyPair> updateKeyPairs = new ArrayList<>();
		final List<Ami> updateReplicaAmis = new ArrayList<>();
		final List<Tag> updateTags = new ArrayList<>();
		final List<com.company.product.hypervisors.aws.discovery.core.model.Bucket> updateBuckets = new ArrayList<>();

		// compareEc2Instances must run before compareVolumes, compareNetworkInterfaces and
		// compareEc2InstanceTag: for an instance that became inaccessible it removes the
		// instance's volumes, interfaces and tags from the stored context, so those later passes
		// neither delete nor update them.
		compareRegions(newContext, initialContext, insertRegions, deleteRegions, updateRegions);
		compareEc2Instances(newContext, initialContext, insertEc2Instances, deleteEc2Instances, updateEc2Instances, addressChangedEc2Instances);
		compareVolumes(newContext, initialContext, insertVolumes, deleteVolumes, updateVolumes);
		compareVpcs(newContext, initialContext, insertVpcs, deleteVpcs, updateVpcs);
		compareSubnets(newContext, initialContext, insertSubnets, deleteSubnets, updateSubnets);
		compareAvailabilityZones(newContext, initialContext, insertAvailabilityZones, deleteAvailabilityZones, updateAvailabilityZones);
		compareSecurityGroups(newContext, initialContext, insertSecurityGroups, deleteSecurityGroups, updateSecurityGroups);
		compareNetworkInterfaces(newContext, initialContext, insertNetworkInterfaces, deleteNetworkInterfaces, updateNetworkInterfaces);
		compareKeyPairs(newContext, initialContext, insertKeyPairs, deleteKeyPairs, updateKeyPairs);
		compareReplicaAmis(newContext, initialContext, insertReplicaAmis, deleteReplicaAmis, updateReplicaAmis);
		compareEc2InstanceTag(newContext, initialContext, insertTags, deleteTags, updateTags);
		compareBuckets(newContext, initialContext, insertBuckets, deleteBuckets, updateBuckets);

		final AwsDiscoveryContext insertModel = new AwsDiscoveryContext()
				.setRegions(insertRegions)
				.setEc2Instances(insertEc2Instances)
				.setVolumes(insertVolumes)
				.setVpcs(insertVpcs)
				.setSubnets(insertSubnets)
				.setAvailabilityZones(insertAvailabilityZones)
				.setSecurityGroups(insertSecurityGroups)
				.setNetworkInterfaces(insertNetworkInterfaces)
				.setKeyPairs(insertKeyPairs)
				.setReplicaAmis(insertReplicaAmis)
				.setTags(insertTags)
				.setBuckets(insertBuckets);
		final AwsDiscoveryContext deleteModel = new AwsDiscoveryContext()
				.setRegions(deleteRegions)
				.setEc2Instances(deleteEc2Instances)
				.setVolumes(deleteVolumes)
				.setVpcs(deleteVpcs)
				.setSubnets(deleteSubnets)
				.setAvailabilityZones(deleteAvailabilityZones)
				.setSecurityGroups(deleteSecurityGroups)
				.setNetworkInterfaces(deleteNetworkInterfaces)
				.setKeyPairs(deleteKeyPairs)
				.setReplicaAmis(deleteReplicaAmis)
				.setTags(deleteTags)
				.setBuckets(deleteBuckets);
		final AwsDiscoveryContext updateModel = new AwsDiscoveryContext()
				.setRegions(updateRegions)
				.setEc2Instances(updateEc2Instances)
				.setVolumes(updateVolumes)
				.setVpcs(updateVpcs)
				.setSubnets(updateSubnets)
				.setAvailabilityZones(updateAvailabilityZones)
				.setSecurityGroups(updateSecurityGroups)
				.setNetworkInterfaces(updateNetworkInterfaces)
				.setKeyPairs(updateKeyPairs)
				.setReplicaAmis(updateReplicaAmis)
				.setAddressChangedEc2Instances(addressChangedEc2Instances)
				.setTags(updateTags)
				.setBuckets(updateBuckets);

		return new AwsComparedContext()
				.setInsertContext(insertModel)
				.setDeleteContext(deleteModel)
				.setUpdateContext(updateModel);
	}

	/**
	 * Replica AMIs match by replica UUID, not by image id, so a newer image of the same replica
	 * updates the stored Ami instead of replacing it.
	 */
	private static void compareReplicaAmis(
			final AwsDiscoveryContext newContext,
			final AwsDiscoveryContext oldContext,
			final List<Ami> insertReplicaAmis,
			final List<Ami> deleteReplicaAmis,
			final List<Ami> updateReplicaAmis) {
		final List<Ami> newReplicaAmis = newContext.getReplicaAmis();
		final List<Ami> oldReplicaAmis = oldContext.getReplicaAmis();
		final List<Region> regions = oldContext.getRegions();

		for (final Ami newAmi : newReplicaAmis) {
			if (!containsAmi(oldReplicaAmis, newAmi)) {
				// New AMIs are pointed at the stored region with the same UUID, when there is one,
				// so they attach to the stored object rather than a fresh copy.
				final Region existingRegion = getItem(regions, newAmi.getRegion().getUuid());
				if (existingRegion != null) {
					newAmi.setRegion(existingRegion);
				}
				insertReplicaAmis.add(newAmi);
			}
		}
		for (final Ami oldAmi : oldReplicaAmis) {
			if (!containsAmi(newReplicaAmis, oldAmi)) {
				deleteReplicaAmis.add(oldAmi);
			}
		}
		// A stored AMI in neither list is present in both contexts; getExistingAmi cannot fail
		// here because that presence was just checked.
		for (final Ami oldAmi : oldReplicaAmis) {
			if (!containsAmi(insertReplicaAmis, oldAmi) && !containsAmi(deleteReplicaAmis, oldAmi)) {
				final Ami newAmi = getExistingAmi(newReplicaAmis, oldAmi.getReplicaUuid());
				oldAmi
						.setUuid(newAmi.getUuid())
						.setAmiId(newAmi.getAmiId())
						.setVirtualizationType(newAmi.getVirtualizationType())
						.setOriginInstanceId(newAmi.getOriginInstanceId())
						.setUpdated(newAmi.getUpdated())
						.setSize(newAmi.getSize())
						.setCondition(newAmi.getCondition());

				// Savepoints are merged by UUID: new ones are appended to the stored list and
				// stored ones absent from the fresh discovery are kept.
				List<Savepoint> savepoints = oldAmi.getSavepoints();
				List<String> existingSavepointUuids = savepoints.stream().map(Savepoint::getUuid).collect(Collectors.toList());
				for (Savepoint sp : newAmi.getSavepoints()) {
					if (!existingSavepointUuids.contains(sp.getUuid())) {
						savepoints.add(sp);
					}
				}
				oldAmi.setSavepoints(savepoints);
				updateReplicaAmis.add(oldAmi);
			}
		}
	}

	/**
	 * Same three-pass diff as the other compare methods: new items absent from the stored list are
	 * inserted, stored items absent from the new list are deleted, and the rest are updated in
	 * place.
	 */
	private static void compareKeyPairs(
			final AwsDiscoveryContext newContext,
			final AwsDiscoveryContext oldContext,
			final List<KeyPair> insertKeyPairs,
			final List<KeyPair> deleteKeyPairs,
			final List<KeyPair> updateKeyPairs) {
		final List<KeyPair> newKeyPairs = newContext.getKeyPairs();
		final List<KeyPair> oldKeyPairs = oldContext.getKeyPairs();
		final List<Region> regions = oldContext.getRegions();

		for (final KeyPair newKeyPair : newKeyPairs) {
			if (!contains(oldKeyPairs, newKeyPair)) {
				final Region existingRegion = getItem(regions, newKeyPair.getRegion().getUuid());
				if (existingRegion != null) {
					newKeyPair.setRegion(existingRegion);
				}
				insertKeyPairs.add(newKeyPair);
			}
		}
		for (final KeyPair oldKeyPair : oldKeyPairs) {
			if (!contains(newKeyPairs, oldKeyPair)) {
				deleteKeyPairs.add(oldKeyPair);
			}
		}
		for (final KeyPair oldKeyPair : oldKeyPairs) {
			if (!contains(insertKeyPairs, oldKeyPair) && !contains(deleteKeyPairs, oldKeyPair)) {
				final KeyPair newKeyPair = getExistingItem(newKeyPairs, oldKeyPair.getUuid());
				// Adopting the new UUID moves the stored key pair to the current access key when
				// only the prefix differed; the name and fingerprint are not copied.
				oldKeyPair
						.setUuid(newKeyPair.getUuid())
						.setUpdated(newKeyPair.getUpdated())
						.setCondition(newKeyPair.getCondition());
				updateKeyPairs.add(oldKeyPair);
			}
		}
	}

	/**
	 * Inserted subnets are pointed at the stored VPC with the same UUID; updated ones keep their
	 * stored VPC.
	 */
	private static void compareSubnets(
			final AwsDiscoveryContext newContext,
			final AwsDiscoveryContext oldContext,
			final List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> insertSubnets,
			final List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> deleteSubnets,
			final List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> updateSubnets) {
		final List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> newSubnets = newContext.getSubnets();
		final List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> oldSubnets = oldContext.getSubnets();
		final List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> vpcs = oldContext.getVpcs();

		for (final com.company.product.hypervisors.aws.discovery.core.model.Subnet newSubnet : newSubnets) {
			if (!contains(oldSubnets, newSubnet)) {
				final com.company.product.hypervisors.aws.discovery.core.model.Vpc existingVpc = getItem(vpcs, newSubnet.getVpc().getUuid());
				if (existingVpc != null) {
					newSubnet.setVpc(existingVpc);
				}
				insertSubnets.add(newSubnet);
			}
		}
		for (final com.company.product.hypervisors.aws.discovery.core.model.Subnet oldSubnet : oldSubnets) {
			if (!contains(newSubnets, oldSubnet)) {
				deleteSubnets.add(oldSubnet);
			}
		}
		for (final com.company.product.hypervisors.aws.discovery.core.model.Subnet oldSubnet : oldSubnets) {
			if (!contains(insertSubnets, oldSubnet) && !contains(deleteSubnets, oldSubnet)) {
				final com.company.product.hypervisors.aws.discovery.core.model.Subnet newSubnet = getExistingItem(newSubnets, oldSubnet.getUuid());
				// Only UUID, name, zone, updated time and condition are refreshed; the CIDR block
				// and product marker keep their stored values.
				oldSubnet
						.setUuid(newSubnet.getUuid())
						.setName(newSubnet.getName())
						.setAvailabilityZoneId(newSubnet.getAvailabilityZoneId())
						.setUpdated(newSubnet.getUpdated())
						.setCondition(newSubnet.getCondition());
				updateSubnets.add(oldSubnet);
			}
		}
	}

	/**
	 * VPC diff; inserted VPCs are re-pointed at the stored region, and updates refresh UUID, name,
	 * updated time and condition only.
	 */
	private static void compareVpcs(
			final AwsDiscoveryContext newContext,
			final AwsDiscoveryContext oldContext,
			final List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> insertVpcs,
			final List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> deleteVpcs,
			final List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> updateVpcs) {
		final List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> newVpcs = newContext.getVpcs();
		final List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> oldVpcs = oldContext.getVpcs();
		final List<Region> regions = oldContext.getRegions();

		for (final com.company.product.hypervisors.aws.discovery.core.model.Vpc newVpc : newVpcs) {
			if (!contains(oldVpcs, newVpc)) {
				final Region existingRegion = getItem(regions, newVpc.getRegion().getUuid());
				if (existingRegion != null) {
					newVpc.setRegion(existingRegion);
				}
				insertVpcs.add(newVpc);
			}
		}
		for (final com.company.product.hypervisors.aws.discovery.core.model.Vpc oldVpc : oldVpcs) {
			if (!contains(newVpcs, oldVpc)) {
				deleteVpcs.add(oldVpc);
			}
		}
		for (final com.company.product.hypervisors.aws.discovery.core.model.Vpc oldVpc : oldVpcs) {
			if (!contains(insertVpcs, oldVpc) && !contains(deleteVpcs, oldVpc)) {
				final com.company.product.hypervisors.aws.discovery.core.model.Vpc newVpc = getExistingItem(newVpcs, oldVpc.getUuid());
				oldVpc
						.setUuid(newVpc.getUuid())
						.setName(newVpc.getName())
						.setUpdated(newVpc.getUpdated())
						.setCondition(newVpc.getCondition());
				updateVpcs.add(oldVpc);
			}
		}
	}

	/**
	 * Volume diff; both inserted and updated volumes are re-pointed at the stored instance with
	 * the same UUID when one exists.
	 */
	private static void compareVolumes(
			final AwsDiscoveryContext newContext,
			final AwsDiscoveryContext oldContext,
			final List<Volume> insertVolumes,
			final List<Volume> deleteVolumes,
			final List<Volume> updateVolumes) {
		final List<Volume> newVolumes = newContext.getVolumes();
		final List<Volume> oldVolumes = oldContext.getVolumes();
		final List<Ec2Instance> ec2Instances = oldContext.getEc2Instances();

		for (final Volume newVolume : newVolumes) {
			if (!contains(oldVolumes, newVolume)) {
				updateVolumeDependants(newVolume, ec2Instances);
				insertVolumes.add(newVolume);
			}
		}
		for (final Volume oldVolume : oldVolumes) {
			if (!contains(newVolumes, oldVolume)) {
				deleteVolumes.add(oldVolume);
			}
		}
		for (final Volume oldVolume : oldVolumes) {
			if (!contains(insertVolumes, oldVolume) && !contains(deleteVolumes, oldVolume)) {
				// getExistingItem cannot fail here, since the volume was found in the new list by
				// the same matching rule.
				final Volume newVolume = getExistingItem(newVolumes, oldVolume.getUuid());
				oldVolume
						.setUuid(newVolume.getUuid())
						.setName(newVolume.getName())
						.setSizeInGb(newVolume.getSizeInGb())
						.setDevice(newVolume.getDevice())
						.setUpdated(newVolume.getUpdated())
						.setIsRoot(newVolume.getIsRoot())
						.setMarketplaceId(newVolume.getMarketplaceId())
						.setEc2Instance(newVolume.getEc2Instance())
						.setCondition(newVolume.getCondition());
				// The instance was just copied from the new volume, so this step swaps it back to
				// the stored instance when that instance exists.
				updateVolumeDependants(oldVolume, ec2Instances);
				updateVolumes.add(oldVolume);
			}
		}
	}

	/**
	 * Replaces the volume's instance with the stored instance of the same UUID; with no match it
	 * keeps the new instance.
	 */
	private static void updateVolumeDependants(final Volume volume, final List<Ec2Instance> ec2Instances) {
		final Ec2Instance existingEc2Instance = getItem(ec2Instances, volume.getEc2Instance().getUuid());
		if (existingEc2Instance != null) {
			volume.setEc2Instance(existingEc2Instance);
		}
	}

	/**
	 * Instance diff. A stored instance whose fresh copy is INACCESSIBLE is kept but marked
	 * INACCESSIBLE, and its volumes, interfaces and tags are taken out of the stored context.
	 * Instances whose host name or address changed are also listed in addressChangedEc2Instances.
	 */
	private static void compareEc2Instances(
			final AwsDiscoveryContext newContext,
			final AwsDiscoveryContext oldContext,
			final List<Ec2Instance> insertEc2Instances,
			final List<Ec2Instance> deleteEc2Instances,
			final List<Ec2Instance> updateEc2Instances,
			final List<Ec2Instance> addressChangedEc2Instances) {
		final List<Ec2Instance> newEc2Instances = newContext.getEc2Instances();
		final List<Ec2Instance> oldEc2Instances = oldContext.getEc2Instances();
		final List<Region> regions = oldContext.getRegions();
		final List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> availabilityZones = oldContext.getAvailabilityZones();
		final List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> subnets = oldContext.getSubnets();
		final List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> securityGroups = oldContext.getSecurityGroups();
		final List<Tag> tags = oldContext.getTags();

		for (final Ec2Instance newEc2Instance : newEc2Instances) {
			if (!contains(oldEc2Instances, newEc2Instance)) {
				updateEc2InstanceDependants(newEc2Instance, regions, availabilityZones, subnets, securityGroups, tags);
				insertEc2Instances.add(newEc2Instance);
			}
		}
		for (final Ec2Instance oldEc2Instance : oldEc2Instances) {
			if (!contains(newEc2Instances, oldEc2Instance)) {
				deleteEc2Instances.add(oldEc2Instance);
			}
		}
		for (final Ec2Instance oldEc2Instance : oldEc2Instances) {
			if (!contains(insertEc2Instances, oldEc2Instance) && !contains(deleteEc2Instances, oldEc2Instance)) {
				final Ec2Instance newEc2Instance = getExistingItem(newEc2Instances, oldEc2Instance.getUuid());

				// The fresh copy is INACCESSIBLE when building it failed, in which case it holds
				// only a UUID and nothing from it can be copied.
				if (newEc2Instance.getCondition().isNormal()) {

					// Host name or IP address is changed
					if (!Objects.equals(oldEc2Instance.getHostNameOrIp(), newEc2Instance.getHostNameOrIp())) {
						addressChangedEc2Instances.add(oldEc2Instance);
					}

					// Region, zone and subnet are not copied; the dependant update below
					// re-resolves the stored instance's own references, and re-points the copied
					// security groups and tags at stored objects.
					oldEc2Instance
							.setUuid(newEc2Instance.getUuid())
							.setName(newEc2Instance.getName())
							.setNameTag(newEc2Instance.getNameTag())
							.setState(newEc2Instance.getState())
							.setUpdated(newEc2Instance.getUpdated())
							.setPublicIp(newEc2Instance.getPublicIp())
							.setPublicDns(newEc2Instance.getPublicDns())
							.setPrivateIp(newEc2Instance.getPrivateIp())
							.setPrivateDns(newEc2Instance.getPrivateDns())
							.setInstanceType(newEc2Instance.getInstanceType())
							.setVirtualizationType(newEc2Instance.getVirtualizationType())
							.setMarketplaceId(newEc2Instance.getMarketplaceId())
							.setKeyPairName(newEc2Instance.getKeyPairName())
							.setSecurityGroups(newEc2Instance.getSecurityGroups())
							.setTags(newEc2Instance.getTags())
							.setIpAddresses(newEc2Instance.getIpAddresses())
							.setCondition(newEc2Instance.getCondition());

					updateEc2InstanceDependants(oldEc2Instance, regions, availabilityZones, subnets, securityGroups, tags);
				} else {
					// Removing by UUID from the stored lists, before the volume, interface and tag
					// passes run, keeps those children out of both delete and update lists.
					oldEc2Instance.setCondition(CONDITION.INACCESSIBLE);
					for (Volume volume : oldEc2Instance.getVolumes()) {
						removeItem(oldContext.getVolumes(), volume.getUuid());
					}
					for (NetworkInterface networkInterface : oldEc2Instance.getNetworkInterfaces()) {
						removeItem(oldContext.getNetworkInterfaces(), networkInterface.getUuid());
					}
					for (Tag tag : oldEc2Instance.getTags()) {
						removeItem(oldContext.getTags(), tag.getUuid());
					}
				}

				// Both branches end in the update list, so an inaccessible instance is updated
				// rather than deleted.
				updateEc2Instances.add(oldEc2Instance);
			}
		}
	}

	/**
	 * Replaces an instance's region, zone, subnet, security groups and tags with stored objects of
	 * matching UUID. Single references stay as they are when nothing matches; in the lists each
	 * unmatched element keeps its original object.
	 */
	private static void updateEc2InstanceDependants(
			final Ec2Instance ec2Instance,
			final List<Region> regions,
			final List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> availabilityZones,
			final List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> subnets,
			final List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> securityGroups,
			final List<Tag> tags) {
		final Region existingRegion = getItem(regions, ec2Instance.getRegion().getUuid());
		if (existingRegion != null) {
			ec2Instance.setRegion(existingRegion);
		}

		if (ec2Instance.getAvailabilityZone() != null) {
			final com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone existingAvailabilityZone = getItem(availabilityZones, ec2Instance.getAvailabilityZone().getUuid());
			if (existingAvailabilityZone != null) {
				ec2Instance.setAvailabilityZone(existingAvailabilityZone);
			}
		}

		if (ec2Instance.getSubnet() != null) {
			final com.company.product.hypervisors.aws.discovery.core.model.Subnet existingSubnet = getItem(subnets, ec2Instance.getSubnet().getUuid());
			if (existingSubnet != null) {
				ec2Instance.setSubnet(existingSubnet);
			}
		}

		// A new list is built instead of editing the current one in place.
		if (ec2Instance.getSecurityGroups() != null && ec2Instance.getSecurityGroups().size() > 0) {
			final List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> instanceSecurityGroups = new ArrayList<>();
			for (final com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup securityGroup : ec2Instance.getSecurityGroups()) {
				final com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup existingSecurityGroup = getItem(securityGroups, securityGroup.getUuid());
				if (existingSecurityGroup != null) {
					instanceSecurityGroups.add(existingSecurityGroup);
				} else {
					instanceSecurityGroups.add(securityGroup);
				}
			}
			ec2Instance.setSecurityGroups(instanceSecurityGroups);
		}

		if (ec2Instance.getTags() != null && ec2Instance.getTags().size() > 0) {
			final List<Tag> instanceTags = new ArrayList<>();
			for (final Tag tag : ec2Instance.getTags()) {
				final Tag existingTag = getItem(tags, tag.getUuid());
				if (existingTag != null) {
					instanceTags.add(existingTag);
				} else {
					instanceTags.add(tag);
				}
			}
			ec2Instance.setTags(instanceTags);
		}
	}

	/**
	 * Region diff by region id; updated regions take the new UUID, updated time and condition, so
	 * a region marked INACCESSIBLE this run changes condition without being deleted.
	 */
	private static void compareRegions(
			final AwsDiscoveryContext newContext,
			final AwsDiscoveryContext oldContext,
			final List<Region> insertRegions,
			final List<Region> deleteRegions,
			final List<Region> updateRegions) {
		final List<Region> newRegions = newContext.getRegions();
		final List<Region> oldRegions = oldContext.getRegions();

		for (final Region newRegion : newRegions) {
			if (!contains(oldRegions, newRegion)) {
				insertRegions.add(newRegion);
			}
		}
		for (final Region oldRegion : oldRegions) {
			if (!contains(newRegions, oldRegion)) {
				deleteRegions.add(oldRegion);
			}
		}
		for (final Region oldRegion : oldRegions) {
			if (!contains(insertRegions, oldRegion) && !contains(deleteRegions, oldRegion)) {
				final Region newRegion = getExistingItem(newRegions, oldRegion.getUuid());
				oldRegion
						.setUuid(newRegion.getUuid())
						.setUpdated(newRegion.getUpdated())
						.setCondition(newRegion.getCondition());
				updateRegions.add(oldRegion);
			}
		}
	}

	/**
	 * Zone diff; inserted zones are re-pointed at the stored region, and updates refresh UUID,
	 * state and updated time but not the condition.
	 */
	private static void compareAvailabilityZones(
			final AwsDiscoveryContext newContext,
			final AwsDiscoveryContext oldContext,
			final List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> insertAvailabilityZones,
			final List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> deleteAvailabilityZones,
			final List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> updateAvailabilityZones) {
		final List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> newAvailabilityZones = newContext.getAvailabilityZones();
		final List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> oldAvailabilityZones = oldContext.getAvailabilityZones();
		final List<Region> regions = oldContext.getRegions();

		for (final com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone newAvailabilityZone : newAvailabilityZones) {
			if (!contains(oldAvailabilityZones, newAvailabilityZone)) {
				final Region existingRegion = getItem(regions, newAvailabilityZone.getRegion().getUuid());
				if (existingRegion != null) {
					newAvailabilityZone.setRegion(existingRegion);
				}
				insertAvailabilityZones.add(newAvailabilityZone);
			}
		}
		for (final com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone oldAvailabilityZone : oldAvailabilityZones) {
			if (!contains(newAvailabilityZones, oldAvailabilityZone)) {
				deleteAvailabilityZones.add(oldAvailabilityZone);
			}
		}
		for (final com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone oldAvailabilityZone : oldAvailabilityZones) {
			if (!contains(insertAvailabilityZones, oldAvailabilityZone) && !contains(deleteAvailabilityZones, oldAvailabilityZone)) {
				final com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone newAvailabilityZone = getExistingItem(newAvailabilityZones, oldAvailabilityZone.getUuid());
				oldAvailabilityZone
						.setUuid(newAvailabilityZone.getUuid())
						.setState(newAvailabilityZone.getState())
						.setUpdated(newAvailabilityZone.getUpdated());
				updateAvailabilityZones.add(oldAvailabilityZone);
			}
		}
	}

	/**
	 * Bucket diff; updates also refresh object-lock support, which is queried on every discovery.
	 */
	private static void compareBuckets(
			final AwsDiscoveryContext newContext,
			final AwsDiscoveryContext oldContext,
			final List<com.company.product.hypervisors.aws.discovery.core.model.Bucket> insertBuckets,
			final List<com.company.product.hypervisors.aws.discovery.core.model.Bucket> deleteBuckets,
			final List<com.company.product.hypervisors.aws.discovery.core.model.Bucket> updateBuckets) {
		final List<com.company.product.hypervisors.aws.discovery.core.model.Bucket> newBuckets = newContext.getBuckets();
		final List<com.company.product.hypervisors.aws.discovery.core.model.Bucket> oldBuckets = oldContext.getBuckets();
		final List<Region> regions = oldContext.getRegions();

		for (final com.company.product.hypervisors.aws.discovery.core.model.Bucket newBucket : newBuckets) {
			if (!contains(oldBuckets, newBucket)) {
				final Region existingRegion = getItem(regions, newBucket.getRegion().getUuid());
				if (existingRegion != null) {
					newBucket.setRegion(existingRegion);
				}
				insertBuckets.add(newBucket);
			}
		}
		for (final com.company.product.hypervisors.aws.discovery.core.model.Bucket oldBucket : oldBuckets) {
			if (!contains(newBuckets, oldBucket)) {
				deleteBuckets.add(oldBucket);
			}
		}
		for (final com.company.product.hypervisors.aws.discovery.core.model.Bucket oldBucket : oldBuckets) {
			if (!contains(insertBuckets, oldBucket) && !contains(deleteBuckets, oldBucket)) {
				final com.company.product.hypervisors.aws.discovery.core.model.Bucket newBucket = getExistingItem(newBuckets, oldBucket.getUuid());
				oldBucket
						.setUuid(newBucket.getUuid())
						.setUpdated(newBucket.getUpdated())
						.setSupportObjectLock(newBucket.getSupportObjectLock())
						.setCondition(newBucket.getCondition());
				updateBuckets.add(oldBucket);
			}
		}
	}

	/**
	 * Security group diff; inserted groups get the stored region and VPC when matched, while
	 * updated ones keep their stored region and VPC.
	 */
	private static void compareSecurityGroups(
			final AwsDiscoveryContext newContext,
			final AwsDiscoveryContext oldContext,
			final List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> insertSecurityGroups,
			final List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> deleteSecurityGroups,
			final List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> updateSecurityGroups) {
		final List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> newSecurityGroups = newContext.getSecurityGroups();
		final List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> oldSecurityGroups = oldContext.getSecurityGroups();
		final List<Region> regions = oldContext.getRegions();
		final List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> vpcs = oldContext.getVpcs();

		for (final com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup newSecurityGroup : newSecurityGroups) {
			if (!contains(oldSecurityGroups, newSecurityGroup)) {
				final Region existingRegion = getItem(regions, newSecurityGroup.getRegion().getUuid());
				if (existingRegion != null) {
					newSecurityGroup.setRegion(existingRegion);
				}
				if (newSecurityGroup.getVpc() != null) {
					final com.company.product.hypervisors.aws.discovery.core.model.Vpc existingVpc = getItem(vpcs, newSecurityGroup.getVpc().getUuid());
					if (existingVpc != null) {
						newSecurityGroup.setVpc(existingVpc);
					}
				}
				insertSecurityGroups.add(newSecurityGroup);
			}
		}
		for (final com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup oldSecurityGroup : oldSecurityGroups) {
			if (!contains(newSecurityGroups, oldSecurityGroup)) {
				deleteSecurityGroups.add(oldSecurityGroup);
			}
		}
		for (final com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup oldSecurityGroup : oldSecurityGroups) {
			if (!contains(insertSecurityGroups, oldSecurityGroup) && !contains(deleteSecurityGroups, oldSecurityGroup)) {
				final com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup newSecurityGroup = getExistingItem(newSecurityGroups, oldSecurityGroup.getUuid());
				oldSecurityGroup
						.setUuid(newSecurityGroup.getUuid())
						.setName(newSecurityGroup.getName())
						.setDescription(newSecurityGroup.getDescription())
						.setUpdated(newSecurityGroup.getUpdated())
						.setCondition(newSecurityGroup.getCondition());
				updateSecurityGroups.add(oldSecurityGroup);
			}
		}
	}

	/**
	 * Network interface diff; like volumes, both inserted and updated interfaces are re-pointed at
	 * the stored instance.
	 */
	private static void compareNetworkInterfaces(
			final AwsDiscoveryContext newContext,
			final AwsDiscoveryContext oldContext,
			final List<NetworkInterface> insertNetworkInterfaces,
			final List<NetworkInterface> deleteNetworkInterfaces,
			final List<NetworkInterface> updateNetworkInterfaces) {
		final List<NetworkInterface> newNetworkInterfaces = newContext.getNetworkInterfaces();
		final List<NetworkInterface> oldNetworkInterfaces = oldContext.getNetworkInterfaces();
		final List<Ec2Instance> ec2Instances = oldContext.getEc2Instances();

		for (final NetworkInterface newNetworkInterface : newNetworkInterfaces) {
			if (!contains(oldNetworkInterfaces, newNetworkInterface)) {
				updateNetworkInterfaceDependants(newNetworkInterface, ec2Instances);
				insertNetworkInterfaces.add(newNetworkInterface);
			}
		}
		for (final NetworkInterface oldNetworkInterface : oldNetworkInterfaces) {
			if (!contains(newNetworkInterfaces, oldNetworkInterface)) {
				deleteNetworkInterfaces.add(oldNetworkInterface);
			}
		}
		for (final NetworkInterface oldNetworkInterface : oldNetworkInterfaces) {
			if (!contains(insertNetworkInterfaces, oldNetworkInterface) && !contains(deleteNetworkInterfaces, oldNetworkInterface)) {
				final NetworkInterface newNetworkInterface = getExistingItem(newNetworkInterfaces, oldNetworkInterface.getUuid());
				oldNetworkInterface
						.setUuid(newNetworkInterface.getUuid())
						.setName(newNetworkInterface.getName())
						.setMacAddress(newNetworkInterface.getMacAddress())
						.setPrivateIpAddresses(newNetworkInterface.getPrivateIpAddresses())
						.setUpdated(newNetworkInterface.getUpdated())
						.setCondition(newNetworkInterface.getCondition());
				updateNetworkInterfaceDependants(oldNetworkInterface, ec2Instances);
				updateNetworkInterfaces.add(oldNetworkInterface);
			}
		}
	}

	/**
	 * Replaces the interface's instance with the stored one of the same UUID, keeping the current
	 * reference when nothing matches.
	 */
	private static void updateNetworkInterfaceDependants(final NetworkInterface networkInterface, final List<Ec2Instance> ec2Instances) {
		final Ec2Instance existingEc2Instance = getItem(ec2Instances, networkInterface.getEc2Instance().getUuid());
		if (existingEc2Instance != null) {
			networkInterface.setEc2Instance(existingEc2Instance);
		}
	}

	/**
	 * Matches by the item's UUID with the access-key-insensitive rule of the overload below.
	 */
	private static boolean contains(
			final List<? extends IdentifiableUuid> container,
			final com.company.product.services.core.model.IdentifiableUuid itemToCheck) {
		return contains(container, itemToCheck.getUuid());
	}

	private static boolean contains(
			final List<? extends IdentifiableUuid> container,
			final String uuid) {
		for (final IdentifiableUuid item : container) {
			// An exact match or a match after the first separator counts, so items found under an
			// earlier access key are recognized.
			if (item.getUuid().equals(uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the parts from the first separator on: KEY1_us-east-1_i-1 and KEY2_us-east-1_i-1
	 * both give _us-east-1_i-1 and match. If either lacks the separator the result is false,
	 * leaving the exact comparison to the caller.
	 */
	private static boolean equalsIgnoreAccessKey(final String uuid1, final String uuid2) {
		if (uuid1.contains(UUID_SEPARATOR) && uuid2.contains(UUID_SEPARATOR)) {
			String uuidNoAccessKey1 = uuid1.substring(uuid1.indexOf(UUID_SEPARATOR));
			String uuidNoAccessKey2 = uuid2.substring(uuid2.indexOf(UUID_SEPARATOR));
			return uuidNoAccessKey1.equals(uuidNoAccessKey2);
		}
		return false;
	}

	/**
	 * Replica AMIs match only on replica UUID, with no access-key handling.
	 */
	private static boolean containsAmi(final List<Ami> amis, final Ami amiToCheck) {
		for (final Ami ami : amis) {
			if (ami.getReplicaUuid().equals(amiToCheck.getReplicaUuid())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first AMI with the replica UUID; callers check presence first, so the exception
	 * marks a broken precondition.
	 */
	private static Ami getExistingAmi(final List<Ami> amis, final String replicaUuid) {
		for (final Ami ami : amis) {
			if (ami.getReplicaUuid().equals(replicaUuid)) {
				return ami;
			}
		}
		throw new FeatureNotSupportedException("Cannot find AMI with replica UUID: " + replicaUuid);
	}

	/**
	 * Returns the first item matching exactly or ignoring the access key, or null; list order
	 * decides which wins when several match.
	 */
	private static <T extends com.company.product.services.core.model.IdentifiableUuid> T getItem(
			final List<T> container,
			final String uuid) {
		for (final T item : container) {
			if (item.getUuid().equals(uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Variant of getItem for items that must be present; it throws FeatureNotSupportedException
	 * instead of returning null.
	 */
	private static <T extends com.company.product.services.core.model.IdentifiableUuid> T getExistingItem(
			final List<T> container,
			final String uuid) {
		T item = getItem(container, uuid);
		if (item == null) {
			throw new FeatureNotSupportedException("Cannot get item with UUID: " + uuid);
		}
		return item;
	}

	/**
	 * Removes only the first matching item; the break also avoids further iteration after the
	 * iterator's remove.
	 */
	private static void removeItem(final List<? extends IdentifiableUuid> container, final String uuid) {
		for (final Iterator<? extends IdentifiableUuid> iterator = container.iterator(); iterator.hasNext(); ) {
			final IdentifiableUuid item = iterator.next();
			if (item.getUuid().equals(uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * The Name tag value, or the fallback id when the tag is missing or empty.
	 */
	private static String getName(final List<software.amazon.awssdk.services.ec2.model.Tag> tags, final String fallbackName) {
		final String nameTagValue = getNameTagValue(tags);
		return org.apache.commons.lang3.StringUtils.isEmpty(nameTagValue) ? fallbackName : nameTagValue;
	}

	/**
	 * Instance display name is the id with the Name tag in parentheses, e.g. i-1 (web), or just
	 * the id, then passed through Utils.patchNameOfVm.
	 */
	private static String createName(final List<software.amazon.awssdk.services.ec2.model.Tag> tags, final String id) {
		final String nameTagValue = getNameTagValue(tags);

		String name = id;

		if (!org.apache.commons.lang3.StringUtils.isEmpty(nameTagValue)) {
			name = id + " (" + nameTagValue + ")";
		}

		return Utils.patchNameOfVm(name);
	}

	private static String getNameTagValue(final List<software.amazon.awssdk.services.ec2.model.Tag> tags) {
		return getTagValue(tags, "Name");
	}

	/**
	 * The value of the first tag whose key equals tagName exactly, or null; the tag list itself
	 * must not be null.
	 */
	private static String getTagValue(final List<software.amazon.awssdk.services.ec2.model.Tag> tags, final String tagName) {
		String tagValue = null;
		for (final software.amazon.awssdk.services.ec2.model.Tag tag : tags) {
			if (tag.key().equals(tagName)) {
				tagValue = tag.value();
				break;
			}
		}
		return tagValue;
	}

	/**
	 * True when any tag has the marker key, whatever its value.
	 */
	private static boolean isProductCreated(final List<software.amazon.awssdk.services.ec2.model.Tag> tags) {
		for (final software.amazon.awssdk.services.ec2.model.Tag tag : tags) {
			if (tag.key().equals(AwsTransporterDeploymentConstants.NAKIVO_CREATED_TAG)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the UUID used by every model except regions, e.g. KEY_us-east-1_vpc-1; the access key
	 * is its first part, which equalsIgnoreAccessKey strips for matching.
	 */
	public static String toUuid(final AwsDiscoveryItem di, final String regionId, final String id) {
		return di.getAccessKey() + UUID_SEPARATOR + regionId + UUID_SEPARATOR + id;
	}

	/**
	 * Tag diff; inserted tags are re-pointed at the stored region, and updates refresh UUID, key,
	 * value and updated time.
	 */
	private static void compareEc2InstanceTag(
			final AwsDiscoveryContext newContext,
			final AwsDiscoveryContext oldContext,
			final List<Tag> insertTags,
			final List<Tag> deleteTags,
			final List<Tag> updateTags) {
		final List<Tag> newTags = newContext.getTags();
		final List<Tag> oldTags = oldContext.getTags();
		final List<Region> regions = oldContext.getRegions();

		for (final Tag newTag : newTags) {
			if (!contains(oldTags, newTag)) {
				final Region existingRegion = getItem(regions, newTag.getRegion().getUuid());
				if (existingRegion != null) {
					newTag.setRegion(existingRegion);
				}
				insertTags.add(newTag);
			}
		}
		for (final Tag oldTag : oldTags) {
			if (!contains(newTags, oldTag)) {
				deleteTags.add(oldTag);
			}
		}
		for (final Tag oldTag : oldTags) {
			if (!contains(insertTags, oldTag) && !contains(deleteTags, oldTag)) {
				final Tag newTag = getExistingItem(newTags, oldTag.getUuid());
				oldTag
						.setUuid(newTag.getUuid())
						.setTagKey(newTag.getTagKey())
						.setTagValue(newTag.getTagValue())
						.setUpdated(newTag.getUpdated());
				updateTags.add(oldTag);
			}
		}
	}

	/**
	 * Tag UUID from a DescribeTags entry, equal to the UUID built from an instance tag with the
	 * same key and value, which is how instances find shared tags.
	 */
	private static String createTagUuid(final AwsDiscoveryItem di, final String regionId, final TagDescription tagDescription) {
		return createTagUuid(di, regionId, tagDescription.key(), tagDescription.value());
	}

	private static String createTagUuid(final AwsDiscoveryItem di, final String regionId, final software.amazon.awssdk.services.ec2.model.Tag tag) {
		return createTagUuid(di, regionId, tag.key(), tag.value());
	}

	/**
	 * Builds the tag UUID as toUuid of key:::value; a null key or value appears as the text null.
	 */
	public static String createTagUuid(final AwsDiscoveryItem di, final String regionId, final String key, final String value) {
		return toUuid(di, regionId, key + TAG_NAME_VALUE_SEPARATOR + value);
	}

	/**
	 * Sums volume sizes in bytes; an instance with no volumes gets 0.
	 */
	private static Long getInstanceSize(List<Volume> volumes) {
		Long instanceSize = 0L;
		for (Volume volume : volumes) {
			instanceSize += volume.getSizeInByte();
		}
		return instanceSize;
	}

	/**
	 * Selects regions to discover from those supported for the type; names not supported are
	 * ignored, and the result keeps the supported list's order, not the order requested.
	 */
	private static List<SupportedRegions.SupportedRegion> getDiscoveryRegions(final AwsDiscoveryItem.TYPE type, final List<String> discoveryRegions) {
		final List<SupportedRegion> supportedRegions = AwsUtils.getSupportedRegions(type);

		if (CollectionUtils.isNullOrEmpty(discoveryRegions)) {
			return supportedRegions;
		}

		final List<SupportedRegion> regions = new ArrayList<>();
		for (final SupportedRegion region : supportedRegions) {
			if (discoveryRegions.contains(region.getName())) {
				regions.add(region);
			}
		}
		return regions;
	}
}
