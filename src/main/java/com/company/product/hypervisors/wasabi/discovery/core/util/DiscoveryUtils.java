/*
 * Discovers Wasabi regions and buckets for one discovery item, and diffs a new discovery result
 * against a stored one. discover lists every bucket once, using a client on the default region,
 * and groups the buckets by the region each one reports. It then walks the selected regions in
 * supported-list order, building a region entity for each and bucket entities for the buckets
 * grouped under it, and reports progress after each region. compare splits two contexts into
 * insert, delete and update sets, matching entities by UUID or by the part after the access key.
 * Bucket UUIDs are the access key, region and bucket name joined by underscores.
 */
package com.company.product.hypervisors.wasabi.discovery.core.util;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.util.call.CollectWasabiEntitiesResponse;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationRequest;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationResponse;
import software.amazon.awssdk.services.s3.model.ListBucketsResponse;

/**
 * Utility class for discovery operations.
 */
public class DiscoveryUtils {
    /**
     * Joins the parts of a bucket UUID; equalsIgnoreAccessKey treats everything from the first
     * occurrence of this separator onward as the part that does not depend on the access key.
     */
    private static final String UUID_SEPARATOR = "_";

    /**
     * Perform discovery.
     *
     * @param di                          discovery item to discover
     * @param discoveryRegions            regions to discovery
     * @param hypervisorDiscoveryService  reference to discovery service to give notifications of discovery progress
     * @param timestamp                   timestamp to use (discovery timestamp to fill new items with)
     * @param alerter                     reference to alerter to use
     *
     * @return discovered {@link WasabiDiscoveryContext} object containing all entities discovered
     * @throws HypervisorDiscoveryServiceException thrown in case of discovery exception
     */
    public static WasabiDiscoveryContext discover(WasabiDiscoveryItem di, List<String> discoveryRegions,
            HypervisorDiscoveryService hypervisorDiscoveryService, DateTime timestamp, Alerter alerter)
            throws HypervisorDiscoveryServiceException {
        // Null or empty input selects every supported region; otherwise the requested regions are
        // kept in supported-list order and names that are not supported drop out.
        final List<String> finalDiscoveryRegions = getDiscoveryRegions(discoveryRegions);
        final String accessKey = di.getAccessKey();
        final String secretAccessKey = di.getSecretAccessKey();

        // Initialize counter for discovery progression
        int progress = 0;
        // Regions share 80 progress points by integer division; for example, 3 regions give 26
        // each and progress ends at 78, and an empty list gives 0 rather than dividing by zero.
        int progressPerRegion = finalDiscoveryRegions.isEmpty() ? 0 : 80 / finalDiscoveryRegions.size();

        WasabiDiscoveryContext wasabiDiscoveryContext = new WasabiDiscoveryContext();
        wasabiDiscoveryContext.setRegions(new ArrayList<>());
        wasabiDiscoveryContext.setBuckets(new ArrayList<>());

        Throwable firstRegionAccessibilityCheckException = null;
        boolean hasAccessibleEc2Region = false;

        // Buckets are listed once for the whole account before the region loop, so each region
        // only needs to look up the group already keyed by its ID.
        CollectWasabiEntitiesResponse collectWasabiEntitiesResponse = collectS3Buckets(accessKey, secretAccessKey, alerter, di.getType());
        boolean isS3Accessible = false;
        Throwable s3AccessibilityCheckException = null;
        Map<String, List<Bucket>> bucketsByRegion = null;
        // A null response leaves the account treated as not accessible, with no recorded cause.
        if (collectWasabiEntitiesResponse != null) {
            isS3Accessible = collectWasabiEntitiesResponse.isAccessible();
            s3AccessibilityCheckException = collectWasabiEntitiesResponse.getAccessibilityCheckException();
            bucketsByRegion = collectWasabiEntitiesResponse.getBucketsByRegion();
        }

        for (String supportedRegion : finalDiscoveryRegions) {
            alerter.l7info(Options.prefixedBy(di), "wasabi.services.discovery.region.starting", supportedRegion);

            // The region entity is added even when no buckets are grouped under it, so every
            // selected region appears in the result.
            WasabiRegion region = new WasabiRegion();
            region.setUuid(supportedRegion)
                    .setName(resolveRegionName(supportedRegion, di.getType()))
                    .setDiscoveryItem(di)
                    .setAdded(timestamp)
                    .setUpdated(timestamp)
                    .setCondition(Hierarchical.CONDITION.NORMAL);

            wasabiDiscoveryContext.getRegions().add(region);

            if (bucketsByRegion != null && bucketsByRegion.containsKey(supportedRegion)) {
                // A client bound to this region's endpoint is opened only for regions that own
                // buckets, and try-with-resources closes it once they are read.
                try (final S3Client s3Client = WasabiUtils.createAmazonS3(accessKey, secretAccessKey, di.getType(), supportedRegion)) {
                    collectWasabiEntities(timestamp, alerter,
                            wasabiDiscoveryContext.getBuckets(), bucketsByRegion.get(supportedRegion), region, s3Client);
                }
            }

            // Set current progress
            progress += progressPerRegion;
            // Progress is reported after every region, including regions that have no buckets.
            hypervisorDiscoveryService.setProgress(di, progress);
        }

        // Discovery fails only when neither flag is set; the cause passed on is the first non-null
        // of the two recorded exceptions, so the bucket listing error surfaces when no earlier
        // cause was recorded.
        if (!hasAccessibleEc2Region && !isS3Accessible) {
            Throwable exception = ObjectUtils.firstNonNull(firstRegionAccessibilityCheckException, s3AccessibilityCheckException);
            throw new HypervisorDiscoveryServiceException(exception);
        }

        return wasabiDiscoveryContext;
    }

    /**
     * Maps a region ID to its localized display name through the key wasabi.region.<id>, for
     * example wasabi.region.eu-central-1; any type other than WASABI is rejected before the
     * lookup.
     */
    private static String resolveRegionName(String regionId, WasabiDiscoveryItem.TYPE type) {
        if (type != WasabiDiscoveryItem.TYPE.WASABI) {
            throw new FeatureNotSupportedException("unsupported type: " + type);
        }
        return Lang.get("wasabi.region." + regionId);
    }

    /**
     * Turns the S3 buckets grouped under one region into WasabiBucket entities appended to
     * resultList, probing each bucket for object lock through the region's own client.
     */
    private static void collectWasabiEntities(DateTime timestamp, Alerter alerter, List<WasabiBucket> resultList, List<Bucket> buckets, WasabiRegion region,
            S3Client s3Client) {
        String regionId = region.getUuid();
        alerter.l7info("wasabi.services.discovery.bucket.starting", regionId);

        // A single try wraps the whole loop, so one failure logs the error and skips the remaining
        // buckets of this region, while buckets already added stay in resultList.
        try {
            for (Bucket s3Bucket : buckets) {
                Boolean supportObjectLock = isS3ObjectLockSupported(s3Client, s3Bucket, alerter);
                alerter.l7info("wasabi.services.discovery.bucket.found",
                        s3Bucket.name(), region.getUuid(), supportObjectLock,
                        s3Bucket.toString());

                WasabiBucket bucket = new WasabiBucket();
                // Example: access key AK1, region us-east-1 and bucket logs give the UUID
                // AK1_us-east-1_logs.
                bucket.setUuid(createUuid(region.getDiscoveryItem(), regionId, s3Bucket.name()))
                        .setName(s3Bucket.name())
                        .setRegion(region)
                        .setAdded(timestamp)
                        .setUpdated(timestamp)
                        .setSupportObjectLock(supportObjectLock)
                        .setCondition(Hierarchical.CONDITION.NORMAL);

                resultList.add(bucket);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }

        alerter.l7info("wasabi.services.discovery.bucket.finished");
    }

    /**
     * Lists all buckets with a client on us-east-1 and groups them by their reported location; the
     * response carries either the failure and its exception or success and the region map.
     */
    private static CollectWasabiEntitiesResponse collectS3Buckets(String accessKey, String secretAccessKey, Alerter alerter, WasabiDiscoveryItem.TYPE type) {
        try (S3Client s3Client = WasabiUtils.createAmazonS3(accessKey, secretAccessKey, type, null)) {
            final List<Bucket> s3Buckets;
            // A listing failure ends collection with an inaccessible response; HTTP 403 is logged
            // only as a permission warning, while any other failure is also reported as an error.
            try {
                alerter.l7info("wasabi.services.discovery.buckets.starting");
                ListBucketsResponse listBucketsResponse = s3Client.listBuckets();
                s3Buckets = listBucketsResponse.buckets();
            } catch (Throwable t) {
                if (WasabiUtils.isInsufficientPermissionsS3Exception(t)) {
                    alerter.l7warn("wasabi.services.discovery.bucket.no.permission", accessKey);
                } else {
                    alerter.error(t);
                    alerter.l7warn("wasabi.services.discovery.bucket.failed", accessKey, t.getMessage());
                }
                return new CollectWasabiEntitiesResponse(false, t, null);
            }

            Map<String, List<Bucket>> bucketsByRegion = new HashMap<>();

            for (Bucket s3Bucket : s3Buckets) {
                try {
                    alerter.l7info("wasabi.services.discovery.bucket.detail", s3Bucket.name());

                    GetBucketLocationRequest bucketRequest = GetBucketLocationRequest.builder()
                            .bucket(s3Bucket.name()).build();
                    String s3BucketRegion = s3Client.getBucketLocation(bucketRequest).locationConstraintAsString();

                    // An empty location constraint is taken as us-east-1, so such buckets are
                    // grouped under that region ID.
                    if (StringUtils.isEmpty(s3BucketRegion)) {
                        s3BucketRegion = "us-east-1";
                    }

                    // computeIfAbsent creates a region's group the first time the region is seen;
                    // the contains check keeps a bucket equal to one already grouped from being
                    // added twice.
                    List<Bucket> buckets = bucketsByRegion.computeIfAbsent(s3BucketRegion, k -> new ArrayList<>());
                    if (!buckets.contains(s3Bucket)) {
                        buckets.add(s3Bucket);
                    }
                } catch (Throwable t) {
                    // A failed location lookup drops only that bucket from the map; a Wasabi 403
                    // skips the error report but still logs the warning.
                    if (!WasabiUtils.isWasabiForbiddenException(t)) {
                        alerter.error(t);
                    }
                    alerter.l7warn("wasabi.services.discovery.bucket.does.not.exist", s3Bucket.name(), t.getMessage());
                }
            }

            return new CollectWasabiEntitiesResponse(true, null, bucketsByRegion);
        }
    }

    /**
     * Returns true only when the bucket reports object lock as enabled; a missing configuration or
     * any other failure yields false, and only failures other than a missing configuration are
     * reported as errors.
     */
    private static boolean isS3ObjectLockSupported(S3Client s3Client, Bucket s3Bucket, Alerter alerter) {
        try {
            GetObjectLockConfigurationResponse objectLockConfigurationResult = s3Client.getObjectLockConfiguration(
                    GetObjectLockConfigurationRequest.builder().bucket(s3Bucket.name()).build());

            return WasabiUtils.isS3ObjectLockSupported(objectLockConfigurationResult);
        } catch (Throwable t) {
            if (!WasabiUtils.isObjectLockConfigurationNotFoundException(t)) {
                alerter.error(t);
            }
            return false;
        }
    }

    /**
     * Compare older and newer discovered structures.
     *
     * @param newContext     new discovered structure
     * @param initialContext old discovered structure
     * @return result of comparison of older and newer discovered structures
     */
    public static WasabiComparedContext compare(WasabiDiscoveryContext newContext, WasabiDiscoveryContext initialContext) {
        List<WasabiRegion> insertRegions = new ArrayList<>();
        List<WasabiBucket> insertBuckets = new ArrayList<>();
        List<WasabiRegion> deleteRegions = new ArrayList<>();
        List<WasabiBucket> deleteBuckets = new ArrayList<>();
        List<WasabiRegion> updateRegions = new ArrayList<>();
        List<WasabiBucket> updateBuckets = new ArrayList<>();

        compareRegions(newContext, initialContext, insertRegions, deleteRegions, updateRegions);
        compareBuckets(newContext, initialContext, insertBuckets, deleteBuckets, updateBuckets);

        // Each result context holds entities taken from the two inputs; update entries are the old
        // objects carrying values copied from their new counterparts.
        WasabiDiscoveryContext insertModel = new WasabiDiscoveryContext().setRegions(insertRegions).setBuckets(insertBuckets);
        WasabiDiscoveryContext deleteModel = new WasabiDiscoveryContext().setRegions(deleteRegions).setBuckets(deleteBuckets);
        WasabiDiscoveryContext updateModel = new WasabiDiscoveryContext().setRegions(updateRegions).setBuckets(updateBuckets);

        return new WasabiComparedContext().setInsertContext(insertModel)
                .setDeleteContext(deleteModel).setUpdateContext(updateModel);
    }

    /**
     * A region counts as inserted when no old one matches it, as deleted when no new one matches
     * it, and as updated otherwise; an updated entry is the old instance, modified in place.
     */
    private static void compareRegions(WasabiDiscoveryContext newContext,
            WasabiDiscoveryContext oldContext,
            List<WasabiRegion> insertRegions,
            List<WasabiRegion> deleteRegions,
            List<WasabiRegion> updateRegions) {

        List<WasabiRegion> newRegions = newContext.getRegions();
        List<WasabiRegion> oldRegions = oldContext.getRegions();

        for (WasabiRegion newRegion : newRegions) {
            if (!contains(oldRegions, newRegion)) {
                insertRegions.add(newRegion);
            }
        }

        for (WasabiRegion oldRegion : oldRegions) {
            if (!contains(newRegions, oldRegion)) {
                deleteRegions.add(oldRegion);
            }
        }

        for (WasabiRegion oldRegion : oldRegions) {
            if (!contains(insertRegions, oldRegion) && !contains(deleteRegions, oldRegion)) {
                // getExistingItem cannot fail here, because an old region outside the delete list
                // has a match in newRegions under the same UUID rule that contains uses.
                WasabiRegion newRegion = getExistingItem(newRegions, oldRegion.getUuid());

                // UUID, updated time and condition come from the new entity, while any other state
                // of the old entity is kept.
                oldRegion.setUuid(newRegion.getUuid()).setUpdated(newRegion.getUpdated())
                        .setCondition(newRegion.getCondition());
                updateRegions.add(oldRegion);
            }
        }
    }

    private static void compareBuckets(WasabiDiscoveryContext newContext,
            WasabiDiscoveryContext oldContext,
            List<WasabiBucket> insertBuckets,
            List<WasabiBucket> deleteBuckets,
            List<WasabiBucket> updateBuckets) {

        List<WasabiBucket> newBuckets = newContext.getBuckets();
        List<WasabiBucket> oldBuckets = oldContext.getBuckets();
        List<WasabiRegion> regions = oldContext.getRegions();

        for (WasabiBucket newBucket : newBuckets) {
            if (!contains(oldBuckets, newBucket)) {
                // A new bucket is relinked to the old context's region object with the same ID
                // when one exists, so an inserted bucket references the stored region rather than
                // the freshly built one.
                WasabiRegion existingRegion = getItem(regions, newBucket.getRegion().getUuid());
                if (existingRegion != null) {
                    newBucket.setRegion(existingRegion);
                }
                insertBuckets.add(newBucket);
            }
        }

        for (WasabiBucket oldBucket : oldBuckets) {
            if (!contains(newBuckets, oldBucket)) {
                deleteBuckets.add(oldBucket);
            }
        }

        for (WasabiBucket oldBucket : oldBuckets) {
            if (!contains(insertBuckets, oldBucket) && !contains(deleteBuckets, oldBucket)) {
                WasabiBucket newBucket = getExistingItem(newBuckets, oldBucket.getUuid());

                // The UUID is copied because a match may ignore the access key; for example, old
                // AK1_us-east-1_logs matched by new AK2_us-east-1_logs leaves the old object as
                // AK2_us-east-1_logs.
                oldBucket.setUuid(newBucket.getUuid()).setUpdated(newBucket.getUpdated())
                        .setSupportObjectLock(newBucket.getSupportObjectLock())
                        .setCondition(newBucket.getCondition());
                updateBuckets.add(oldBucket);
            }
        }
    }

    private static boolean contains(List<? extends IdentifiableUuid> container, IdentifiableUuid itemToCheck) {
        return contains(container, itemToCheck.getUuid());
    }

    /**
     * Matches by exact UUID or through equalsIgnoreAccessKey; a UUID without an underscore can
     * only match exactly.
     */
    private static boolean contains(List<? extends IdentifiableUuid> container, String uuid) {
        for (IdentifiableUuid item : container) {
            if (item.getUuid().equals(uuid)
                    || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares the suffixes that start at each first underscore; for example, AK1_us-east-1_logs
     * and AK2_us-east-1_logs both give _us-east-1_logs and match, and if either UUID lacks an
     * underscore the result is false.
     */
    private static boolean equalsIgnoreAccessKey(String uuid1, String uuid2) {
        if (uuid1.contains(UUID_SEPARATOR) && uuid2.contains(UUID_SEPARATOR)) {
            String uuidNoAccessKey1 = uuid1.substring(uuid1.indexOf(UUID_SEPARATOR));
            String uuidNoAccessKey2 = uuid2.substring(uuid2.indexOf(UUID_SEPARATOR));
            return uuidNoAccessKey1.equals(uuidNoAccessKey2);
        }
        return false;
    }

    /**
     * Returns the first item that matches under the same rule as contains, or null when none does.
     */
    private static <T extends IdentifiableUuid> T getItem(List<T> container, String uuid) {
        for (T item : container) {
            if (item.getUuid().equals(uuid)
                    || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
                return item;
            }
        }

        return null;
    }

    private static <T extends IdentifiableUuid> T getExistingItem(List<T> container, String uuid) {
        // This is related to contains() method above where update action is checked - existence of item with specified
        // UUID should be positive. Otherwise it should not be moved to "update" list in "compare()" method.
        T item = getItem(container, uuid);
        if (item == null) {
            throw new FeatureNotSupportedException("Cannot get item with UUID: " + uuid);
        }

        return item;
    }

    public static String createUuid(WasabiDiscoveryItem di, String regionId, String id) {
        // The access key comes first, which is the part that equalsIgnoreAccessKey drops when
        // comparing UUIDs.
        return di.getAccessKey() + UUID_SEPARATOR + regionId + UUID_SEPARATOR + id;
    }

    private static List<String> getDiscoveryRegions(List<String> discoveryRegions) {
        List<String> supportedRegions = WasabiUtils.getSupportedRegions();

        if (CollectionUtils.isNullOrEmpty(discoveryRegions)) {
            return supportedRegions;
        }

        // Example: supported regions [a, b, c] and requested regions [c, x, a] give [a, c].
        List<String> regions = new ArrayList<>();
        for (String region : supportedRegions) {
            if (discoveryRegions.contains(region)) {
                regions.add(region);
            }
        }

        return regions;
    }
}
