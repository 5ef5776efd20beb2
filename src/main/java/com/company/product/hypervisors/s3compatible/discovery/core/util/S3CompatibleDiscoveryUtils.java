/*
 * Discovers the buckets and regions reachable through an S3-compatible endpoint and reconciles
 * them with an earlier discovery result. discover runs a fixed sequence: check the endpoint
 * protocol, check and possibly pin the server certificate, confirm a default region, group the
 * listed buckets by location, then build a region object and its bucket objects for each region.
 * compare takes two discovery contexts and splits regions and buckets into insert, delete and
 * update sets. It matches items by UUID, or by the UUID with its leading access key removed. Old
 * objects on the update side are changed in place to carry the new values.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.util;

import com.company.product.api.hypervisors.s3compatible.inventory.S3CompatibleInvalidEndpointException;
import com.company.product.hypervisors.s3compatible.discovery.core.call.CollectS3CompatibleBucketsResponse;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleExpiredCertificateException;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleInvalidRegionException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.company.product.utils.certificate.CertificateUtils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;

public final class S3CompatibleDiscoveryUtils {

    /**
     * A private constructor, because every member is static.
     */
    private S3CompatibleDiscoveryUtils() { }

    /**
     * Any endpoint whose string contains one of these hosts is reported as not supporting object
     * lock, and no lock request is sent to it.
     */
    private static final String S3_ENDPOINT_NOT_SUPPORT_IMMUTABLE[] = new String[] { "storage.googleapis.com" };

    /**
     * Joins access key, region and name into a UUID. equalsIgnoreAccessKey splits on the same
     * character written as a literal, so the two must stay in step.
     */
    private static final String UUID_SEPARATOR = "_";

    /**
     * Returns a fresh context, or throws on the first check that fails. It reports progress
     * through hypervisorDiscoveryService and may change the item's pinned key and updated time as
     * a side effect.
     */
    public static S3CompatibleDiscoveryContext discover(final S3CompatibleDiscoveryItem     di,
                                                        final List<String>                  discoveryRegions,
                                                        final HypervisorDiscoveryService    hypervisorDiscoveryService,
                                                        final DateTime                      timestamp,
                                                        final Alerter                       alerter) throws HypervisorDiscoveryServiceException,
                                                                                                            S3CompatibleExpiredCertificateException,
                                                                                                            S3CompatibleInvalidRegionException,
                                                                                                            S3CompatibleInvalidEndpointException,
                                                                                                            CertificateException {
        alerter.l7info(Options.prefixedBy(di),
                       "s3compatible.services.discovery.verify.protocol",
                       di.getName(),
                       di.getAccessKey(),
                       di.getId(),
                       di.getEndpoint());

        // The protocol is checked first, so a malformed endpoint fails before any certificate or
        // network call is made.
        if (!S3CompatibleUtils.isValidProtocol(di.getEndpoint())){
            throw new S3CompatibleInvalidEndpointException();
        }

        // Both lists start out empty and non-null, because the region loop below calls addAll and
        // add on them directly.
        S3CompatibleDiscoveryContext s3CompatibleDiscoveryContext = new S3CompatibleDiscoveryContext()
                                                                            .setRegions(new ArrayList<>())
                                                                            .setBuckets(new ArrayList<>());

        alerter.l7info(Options.prefixedBy(di),
                       "s3compatible.services.discovery.verify.certificate.start",
                       di.getName(),
                       di.getAccessKey(),
                       di.getId());

        // A null certificate skips pinning and installation entirely, and discovery goes on
        // without them.
        final X509Certificate cert = CertificateUtils.getCertificate(di.getEndpoint());

        if (cert != null) {
            String pinnedKey = CertificateUtils.getPinnedKey(cert);
            alerter.l7info(Options.prefixedBy(di),
                           "s3compatible.services.discovery.verify.certificate.done",
                           di.getName(),
                           di.getAccessKey(),
                           di.getId(),
                           pinnedKey);

            // This throws when the presented key differs from the pinned key and automatic
            // acceptance is off. When acceptance is on, the item already carries the new key by
            // the time this returns.
            if (!isUpdateNewCertAutomatically(di, pinnedKey, timestamp)) {
                throw new S3CompatibleExpiredCertificateException(di);
            }
            // The client certificate is installed only when a bucket listing fails with an error
            // classified as an invalid certificate.
            if (isInvalidCertificate(di)) {
                CertificateUtils.installClientCertificate(di.getEndpoint());
            }
        }

        alerter.l7info(Options.prefixedBy(di),
                       "s3compatible.services.discovery.collect.region",
                       di.getName(),
                       di.getAccessKey(),
                       di.getId());
        // Without a default region for the endpoint, neither the region probe nor the first client
        // can be built, so the endpoint is rejected here.
        if (S3CompatibleUtils.getDefaultRegion(di.getEndpoint()) == null) {
            alerter.l7error("s3compatible.services.discovery.region.not.found", di.getEndpoint());
            throw new S3CompatibleInvalidEndpointException();
        }

        // The first listing uses the region probed from the endpoint. If that listing fails and
        // the caller named regions, it is tried once more with the first named region. On that
        // retry, every bucket is grouped under that region.
        CollectS3CompatibleBucketsResponse response = collectS3Buckets(di, null, alerter);
        if ((response.getAccessibilityCheckException() != null) && (!discoveryRegions.isEmpty())) {
            response = collectS3Buckets(di, discoveryRegions.get(0), alerter);
        }

        // This is reached only when both attempts were inaccessible. The error from the last
        // attempt becomes the cause.
        if (!response.isAccessible()) {
            Throwable exception = response.getAccessibilityCheckException();
            throw new HypervisorDiscoveryServiceException(exception);
        }

        Map<String, List<Bucket>> bucketsByRegion = response.getBuckets();

        // When regions are named explicitly, each one must appear among the locations grouped from
        // the listing. Otherwise the whole discovery fails with an invalid-region error.
        if (!discoveryRegions.isEmpty()) {
            // Duplicates are dropped in first-seen order, so each region is processed and counted
            // for progress only once.
            List<String> finalDiscoveryRegions = discoveryRegions
                                                    .stream()
                                                    .distinct()
                                                    .collect(Collectors.toList());

            int progress = 0;
            // The loop spans 80 of the 100 progress points, and the final call sets 100. For
            // example, 3 regions give 80 / 3 = 26 each, reporting 26, 52 and 78. More than 80
            // regions give 0 per region.
            final int progressPerRegion = 80 / finalDiscoveryRegions.size();
            for (String region : finalDiscoveryRegions){
                if ( (bucketsByRegion == null) || (!bucketsByRegion.containsKey(region)) ) {
                    throw new S3CompatibleInvalidRegionException(di);
                }

                alerter.l7info(Options.prefixedBy(di), "s3compatible.services.discovery.region.starting", region);
                S3CompatibleRegion s3CompatibleRegion = createNewRegion(region, di, timestamp);

                // This client is bound to the region being processed and is closed after that
                // region's buckets are built.
                try (S3Client s3Client = S3CompatibleUtils.createS3Client(di.getAccessKey(),
                                                                          di.getSecretAccessKey(),
                                                                          di.getEndpoint(),
                                                                          region)) {
                    List<S3CompatibleBucket> regionBuckets = collectS3Entities(di, alerter, s3CompatibleRegion, s3Client);
                    // Null means the bucket listing itself failed. Individual buckets that fail
                    // are only left out of the list.
                    if (regionBuckets == null) {
                        throw new S3CompatibleInvalidEndpointException();
                    }
                    // collectS3Entities lists every bucket the credentials can see. Keeping only
                    // the names that were grouped under this region stops a bucket from being
                    // attributed to several regions.
                    List<String> regionBucketNames = bucketsByRegion.get(region).stream().map(Bucket::name).collect(Collectors.toList());
                    regionBuckets.removeIf(bucket -> !regionBucketNames.contains(bucket.getName()));
                    s3CompatibleDiscoveryContext.getBuckets().addAll(regionBuckets);
                }
                // The region is added even if none of its buckets survive the filter.
                s3CompatibleDiscoveryContext.getRegions().add(s3CompatibleRegion);

                progress += progressPerRegion;
                // The progress values add up, so they never decrease as regions finish.
                hypervisorDiscoveryService.setProgress(di, progress);
            }
        } else {
            // With no regions named, one region is used: the one the endpoint reports through the
            // probe, or the endpoint default.
            String region = getExpectedRegionByDefault(di);
            alerter.l7info(Options.prefixedBy(di), "s3compatible.services.discovery.region.starting", region);
            S3CompatibleRegion s3CompatibleRegion = createNewRegion(region, di, timestamp);

            try (S3Client s3Client = S3CompatibleUtils.createS3Client(di.getAccessKey(),
                                                       di.getSecretAccessKey(),
                                                       di.getEndpoint(),
                                                       region)) {
                List<S3CompatibleBucket> s3CompatibleBuckets = collectS3Entities(di, alerter, s3CompatibleRegion, s3Client);
                // Unlike the named-region branch, an empty result is also rejected here, so an
                // account with no visible buckets fails discovery.
                if ((s3CompatibleBuckets == null) || (s3CompatibleBuckets.isEmpty())) {
                    throw new S3CompatibleInvalidEndpointException();
                }
                // This replaces the initial empty list rather than appending to it, which is safe
                // because only one region is processed.
                s3CompatibleDiscoveryContext.setBuckets(s3CompatibleBuckets);
            }
            s3CompatibleDiscoveryContext.getRegions().add(s3CompatibleRegion);
        }

        alerter.l7info(Options.prefixedBy(di),
                       "s3compatible.services.discovery.collect.bucket.done",
                       di.getName(),
                       di.getAccessKey(),
                       di.getId());
        // Completion is reported only after every region has succeeded. Any exception above leaves
        // the last per-region value in place.
        hypervisorDiscoveryService.setProgress(di, 100);

        return s3CompatibleDiscoveryContext;
    }

    /**
     * The check runs against the bucket's region, taken from the region UUID, which
     * createNewRegion sets to the bare region id. An error that names another region leads to one
     * retry there.
     */
    private static boolean isObjectLockSupported(final S3CompatibleDiscoveryItem di,
                                                 final S3CompatibleRegion s3CompatibleRegion,
                                                 final Bucket s3Bucket,
                                                 final Alerter alerter) {
        String endpoint = di.getEndpoint();
        // The match is by substring, so any endpoint whose host or path contains the listed text
        // is excluded.
        if (Arrays.stream(S3_ENDPOINT_NOT_SUPPORT_IMMUTABLE).anyMatch(endpoint::contains)) {
            return false;
        }
        try (S3Client s3ClientByRegion = S3CompatibleUtils.createS3Client(di.getAccessKey(),
                                                                          di.getSecretAccessKey(),
                                                                          di.getEndpoint(),
                                                                          s3CompatibleRegion.getUuid())) {
            return S3CompatibleUtils.isObjectLockSupported(s3ClientByRegion.getObjectLockConfiguration(GetObjectLockConfigurationRequest.builder()
                                                                                                                                        .bucket(s3Bucket.name())
                                                                                                                                        .build()));
        } catch (Throwable t) {
            // The error may reveal the bucket's actual region; retry there
            String detectedRegion = S3CompatibleUtils.detectRegionFromException(t, s3CompatibleRegion.getUuid());
            // If the retry fails with anything other than "no lock configuration", the error
            // propagates. The per-bucket catch in collectS3Entities then drops that bucket from
            // the result.
            if (detectedRegion != null){
                try (S3Client s3ClientByRegion = S3CompatibleUtils.createS3Client(di.getAccessKey(),
                                                                                  di.getSecretAccessKey(),
                                                                                  di.getEndpoint(),
                                                                                  detectedRegion)) {
                    return S3CompatibleUtils.isObjectLockSupported(s3ClientByRegion.getObjectLockConfiguration(GetObjectLockConfigurationRequest.builder()
                                                                                                                                                .bucket(s3Bucket.name())
                                                                                                                                                .build()));
                } catch (Throwable retryError) {
                    // A bucket with no lock configuration counts as not supporting object lock,
                    // not as an error.
                    if (!S3CompatibleUtils.isObjectLockConfigurationNotFoundException(retryError)) {
                        throw retryError;
                    }
                    return false;
                }
            } else {
                // Without a detected region, every failure yields false. Only errors other than a
                // missing configuration are logged.
                if (!S3CompatibleUtils.isObjectLockConfigurationNotFoundException(t)){
                    alerter.error(t);
                }

                return false;
            }
        }
    }

    /**
     * Regions and buckets are first split by UUID. Buckets are then moved between the lists by
     * name, so a bucket whose UUID changed is updated instead of being deleted and inserted again.
     * compareRegions and compareBuckets change objects in both contexts.
     */
    public static S3CompatibleComparedContext compare(final S3CompatibleDiscoveryContext newContext,
                                                      final S3CompatibleDiscoveryContext initialContext) {
        List<S3CompatibleRegion> insertRegions = new ArrayList<>();
        List<S3CompatibleRegion> deleteRegions = new ArrayList<>();
        List<S3CompatibleRegion> updateRegions = new ArrayList<>();

        List<S3CompatibleBucket> insertBuckets = new ArrayList<>();
        List<S3CompatibleBucket> deleteBuckets = new ArrayList<>();
        List<S3CompatibleBucket> updateBuckets = new ArrayList<>();

        compareRegions(newContext, initialContext, insertRegions, deleteRegions, updateRegions);
        compareBuckets(newContext, initialContext, insertBuckets, deleteBuckets, updateBuckets);

        // The set keeps insertion order and drops objects that are added twice. An existing bucket
        // can reach it from the loop below and also from compareBuckets.
        LinkedHashSet<S3CompatibleBucket> filteredBuckets = new LinkedHashSet<>(updateBuckets);
        // When a "new" bucket has the same name as an existing one, the existing object is moved
        // to the update list and the new one is dropped. For example, an old
        // "AK1_eu-west-1_photos" paired with a new "AK1_us-east-1_photos" becomes an update, not
        // an insert.
        for (S3CompatibleBucket existingBucket : initialContext.getBuckets()) {
            if ( containsName(insertBuckets, existingBucket) ) {
                insertBuckets.removeIf(bucket -> bucket.getName().equals(existingBucket.getName()));
                filteredBuckets.add(existingBucket);
            }
        }

        // A bucket marked for deletion is kept as an update when a bucket with its name is still
        // present in the new context.
        for (S3CompatibleBucket existingBucket : initialContext.getBuckets()) {
            if ( containsName(deleteBuckets, existingBucket) && containsName(newContext.getBuckets(), existingBucket) ) {
                deleteBuckets.removeIf(bucket -> bucket.getName().equals(existingBucket.getName()));
                filteredBuckets.add(existingBucket);
            }
        }

        S3CompatibleDiscoveryContext insertModel = new S3CompatibleDiscoveryContext()
                                                        .setRegions(insertRegions)
                                                        .setBuckets(insertBuckets);

        S3CompatibleDiscoveryContext deleteModel = new S3CompatibleDiscoveryContext()
                                                        .setBuckets(deleteBuckets)
                                                        .setRegions(deleteRegions);

        // The update context holds old objects that compareRegions and compareBuckets already
        // overwrote with new UUIDs, lock flags, times and conditions, plus old buckets matched by
        // name.
        S3CompatibleDiscoveryContext updateModel = new S3CompatibleDiscoveryContext()
                                                        .setBuckets(new ArrayList<>(filteredBuckets))
                                                        .setRegions(updateRegions);

        return new S3CompatibleComparedContext()
                            .setInsertContext(insertModel)
                            .setDeleteContext(deleteModel)
                            .setUpdateContext(updateModel);
    }

    /**
     * Fills the three output lists. Old region objects in the update list are changed in place, so
     * they keep their identity while taking on the new values.
     */
    private static void compareRegions(final S3CompatibleDiscoveryContext newContext,
                                       final S3CompatibleDiscoveryContext oldContext,
                                       final List<S3CompatibleRegion> insertRegions,
                                       final List<S3CompatibleRegion> deleteRegions,
                                       final List<S3CompatibleRegion> updateRegions) {
        List<S3CompatibleRegion> newRegions = newContext.getRegions();
        List<S3CompatibleRegion> oldRegions = oldContext.getRegions();

        // The membership tests match exactly or on the UUID without its access key. A region under
        // another access key with the same remainder therefore counts as present.
        for (S3CompatibleRegion newRegion : newRegions) {
            if (!contains(oldRegions, newRegion)) {
                insertRegions.add(newRegion);
            }
        }

        // Old regions missing from the new discovery are scheduled for deletion.
        for (S3CompatibleRegion oldRegion : oldRegions) {
            if (!contains(newRegions, oldRegion)) {
                deleteRegions.add(oldRegion);
            }
        }

        // An old region is in neither list only when some new region matches it, so
        // getExistingItem finds one here. If it found none, it would throw
        // FeatureNotSupportedException.
        for (S3CompatibleRegion oldRegion : oldRegions) {
            if (  (!contains(insertRegions, oldRegion))
               && (!contains(deleteRegions, oldRegion))) {
                // The old object takes the new UUID, so a region seen under a new access key is
                // stored under the new key.
                S3CompatibleRegion newRegion = getExistingItem(newRegions, oldRegion.getUuid());
                oldRegion.setUuid(newRegion.getUuid())
                    .setUpdated(newRegion.getUpdated())
                    .setCondition(newRegion.getCondition());
                updateRegions.add(oldRegion);
            }
        }
    }

    /**
     * This works like compareRegions, with one extra step: new buckets are attached to a matching
     * old region object, so inserted buckets refer to regions that already exist.
     */
    private static void compareBuckets(final S3CompatibleDiscoveryContext newContext,
                                       final S3CompatibleDiscoveryContext oldContext,
                                       final List<S3CompatibleBucket>       insertBuckets,
                                       final List<S3CompatibleBucket>       deleteBuckets,
                                       final List<S3CompatibleBucket>       updateBuckets) {
        List<S3CompatibleBucket> newBuckets = newContext.getBuckets();
        List<S3CompatibleBucket> oldBuckets = oldContext.getBuckets();
        List<S3CompatibleRegion> regions = oldContext.getRegions();

        // A new bucket's region lookup uses the old context's regions. When no old region matches,
        // the bucket keeps the newly built region.
        for (S3CompatibleBucket newBucket : newBuckets) {
            if (!contains(oldBuckets, newBucket)) {
                S3CompatibleRegion existingRegion = getItem(regions, newBucket.getRegion().getUuid());
                if (existingRegion != null){
                    newBucket.setRegion(existingRegion);
                }
                insertBuckets.add(newBucket);
            }
        }

        // Buckets whose UUID is not found in the new context, either exactly or without the access
        // key, are scheduled for deletion here. compare may still move them to the update list by
        // name.
        for (S3CompatibleBucket oldBucket : oldBuckets) {
            if (!contains(newBuckets, oldBucket)) {
                deleteBuckets.add(oldBucket);
            }
        }

        // The lock flag is copied along with the UUID, time and condition, so a changed
        // object-lock result reaches the stored bucket.
        for (S3CompatibleBucket oldBucket : oldBuckets) {
            if (  (!contains(insertBuckets, oldBucket))
               && (!contains(deleteBuckets, oldBucket))) {
                // An old bucket in neither list is matched by a new bucket. Matching on the UUID
                // without its access key covers the case where only the key changed.
                S3CompatibleBucket newBucket = getExistingItem(newBuckets, oldBucket.getUuid());
                oldBucket.setUuid(newBucket.getUuid())
                            .setSupportObjectLock(newBucket.getSupportObjectLock())
                            .setUpdated(newBucket.getUpdated())
                            .setCondition(newBucket.getCondition());
                updateBuckets.add(oldBucket);
            }
        }
    }

    /**
     * Convenience overload that matches on the item's UUID.
     */
    private static boolean contains(final List<? extends IdentifiableUuid> container,
                                    final IdentifiableUuid itemToCheck) {
        return contains(container, itemToCheck.getUuid());
    }

    /**
     * Convenience overload that matches on the item's name, using the same rule for ignoring the
     * access key.
     */
    private static boolean containsName(final List<? extends Identifiable> container,
                                        final Identifiable itemToCheck) {
        return containsName(container, itemToCheck.getName());
    }

    /**
     * The match is true on exact equality or when the two strings agree from their first
     * underscore on. The comparison is linear and stops at the first hit.
     */
    private static boolean contains(final List<? extends IdentifiableUuid> container,
                                    final String uuid) {
        for (IdentifiableUuid item : container){
            if ( (item.getUuid().equals(uuid)) || (equalsIgnoreAccessKey(item.getUuid(), uuid)) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Names go through the same underscore rule as UUIDs. A plain name without an underscore
     * therefore matches only exactly.
     */
    private static boolean containsName(final List<? extends Identifiable> container,
                                        final String name) {
        for (Identifiable item : container){
            if ( (item.getName().equals(name)) || (equalsIgnoreAccessKey(item.getName(), name)) ) {
                return true;
            }
        }

        return false;
    }

    // Compares the parts from the first separator on, ignoring the leading access key
    private static boolean equalsIgnoreAccessKey(String uuid1, String uuid2){
        // Both strings must contain the separator, otherwise nothing is stripped and they count as
        // different.
        if ( (uuid1.contains("_")) && (uuid2.contains("_")) ){
            // The kept part includes the separator itself. For example, "AK1_us-east-1_photos" and
            // "AK2_us-east-1_photos" both become "_us-east-1_photos" and are equal.
            final String uuidNoAccessKey1 = uuid1.substring(uuid1.indexOf("_"));
            final String uuidNoAccessKey2 = uuid2.substring(uuid2.indexOf("_"));

            return uuidNoAccessKey1.equals(uuidNoAccessKey2);
        }

        return false;
    }

    /**
     * Returns the first item that matches exactly or without the access key, or null when the list
     * has no match.
     */
    private static <T extends IdentifiableUuid> T getItem(final List<T> container,
                                                          final String uuid) {
        for (T item : container){
            if ( (item.getUuid().equals(uuid)) || (equalsIgnoreAccessKey(item.getUuid(), uuid)) ) {
                return item;
            }
        }

        return null;
    }

    /**
     * Use this where a match is guaranteed by the set logic in compareRegions and compareBuckets.
     * A missing item is reported through a localized FeatureNotSupportedException.
     */
    private static <T extends IdentifiableUuid> T getExistingItem(final List<T> container,
                                                                  final String uuid) {
        T item = getItem(container, uuid);
        if (item == null){
            throw new FeatureNotSupportedException(Lang.get("s3compatible.services.discovery.item.state.load", uuid));
        }

        return item;
    }

    /**
     * Builds a UUID from the access key, region id and object id joined by the separator. For
     * example, "AK1", "us-east-1" and "photos" give "AK1_us-east-1_photos". equalsIgnoreAccessKey
     * relies on this order.
     */
    public static String createUuid(final S3CompatibleDiscoveryItem di,
                                    final String regionId,
                                    final String id){
        return di.getAccessKey() + UUID_SEPARATOR + regionId + UUID_SEPARATOR + id;
    }

    /**
     * Lists buckets once and groups them by location. Failures never throw: the response either
     * holds the map or holds the error with an accessible flag of false.
     */
    private static CollectS3CompatibleBucketsResponse collectS3Buckets(final S3CompatibleDiscoveryItem di,
                                                                       final @N String clientRegion,
                                                                       final Alerter alerter) {
        // A null clientRegion means the region is taken from the endpoint probe.
        String defaultRegion = (clientRegion != null) ? clientRegion : getExpectedRegionByDefault(di);

        try (S3Client s3Client = S3CompatibleUtils.createS3Client(di.getAccessKey(),
                                                                  di.getSecretAccessKey(),
                                                                  di.getEndpoint(),
                                                                  defaultRegion)) {
            // If the listing or the client fails, control goes to the outer catch, and the whole
            // collection is reported as inaccessible.
            List<Bucket> s3Buckets= s3Client.listBuckets().buckets();
            Map<String, List<Bucket>> bucketsByRegion = new HashMap<>();

            alerter.l7info(Options.prefixedBy(di),
                           "s3compatible.services.discovery.collect.bucket.start",
                           di.getName(),
                           di.getAccessKey(),
                           di.getId(),
                           defaultRegion);

            for (Bucket s3Bucket : s3Buckets) {
                try {
                    alerter.l7info("s3compatible.services.discovery.bucket.detail", s3Bucket.name());
                    GetBucketLocationRequest bucketRequest = GetBucketLocationRequest.builder().bucket(s3Bucket.name()).build();
                    String s3BucketRegion = s3Client.getBucketLocation(bucketRequest).locationConstraintAsString();
                    // An empty location or "US" falls back to the client's region. When a region
                    // was passed in explicitly, every bucket is placed under it whatever its
                    // location is.
                    if ( (StringUtils.isEmpty(s3BucketRegion))
                            || (clientRegion != null)
                            ||( "US".equals(s3BucketRegion) ) ) {
                        s3BucketRegion = defaultRegion;
                    }

                    // computeIfAbsent creates each location's list on first use. The contains
                    // check stops the same bucket from being added to that list twice.
                    List<Bucket> buckets = bucketsByRegion.computeIfAbsent(s3BucketRegion, k -> new ArrayList<>());
                    if (!buckets.contains(s3Bucket)) {
                        buckets.add(s3Bucket);
                    }
                } catch (Throwable t) {
                    // A bucket whose location cannot be read is left out of the map. Forbidden
                    // errors produce only the warning, while other errors are also logged in full.
                    if (!S3CompatibleUtils.isForbiddenException(t)) {
                        alerter.error(t);
                    }
                    alerter.l7warn("s3compatible.services.discovery.bucket.does.not.exist", s3Bucket.name(), t.getMessage());
                }
            }
            return new CollectS3CompatibleBucketsResponse(true, null, bucketsByRegion, null);
        } catch (Throwable t) {
            alerter.error(t);
            alerter.l7warn("s3compatible.services.discovery.bucket.failed", di.getAccessKey(), t.getMessage());
            // The error is returned instead of thrown, so discover can retry with a named region
            // before it gives up.
            return new CollectS3CompatibleBucketsResponse(false, t, null, null);
        }
    }

    /**
     * Builds a bucket object for every bucket the client lists, all assigned to the given region.
     * It returns null only when the listing itself fails, and an empty list when there are no
     * buckets.
     */
    private static List<S3CompatibleBucket> collectS3Entities(final S3CompatibleDiscoveryItem di,
                                                              final Alerter alerter,
                                                              final S3CompatibleRegion region,
                                                              final S3Client s3Client) {
        List<S3CompatibleBucket> resultList = null;
        try {
            List<Bucket> buckets = s3Client.listBuckets().buckets();

            resultList = new ArrayList<>(buckets.size());

            for (Bucket s3Bucket : buckets) {
                try {
                    // A failure in the lock check, including a failed retry in another region,
                    // reaches the catch below and leaves the bucket out.
                    Boolean supportObjectLock = isObjectLockSupported(di, region, s3Bucket, alerter);
                    alerter.l7info("s3compatible.services.discovery.bucket.found",
                                   s3Bucket.name(),
                                   region.getUuid(),
                                   supportObjectLock,
                                   s3Bucket.toString());

                    S3CompatibleBucket bucket = new S3CompatibleBucket();
                    // The UUID uses the access key of the region's item. The added and updated
                    // times come from the item's updated time, which the certificate step may
                    // already have set to the discovery timestamp.
                    bucket.setUuid(createUuid(region.getDiscoveryItem(), region.getUuid(), s3Bucket.name()))
                            .setName(s3Bucket.name())
                            .setRegion(region)
                            .setAdded(di.getUpdated())
                            .setUpdated(di.getUpdated())
                            .setSupportObjectLock(supportObjectLock)
                            .setCondition(Hierarchical.CONDITION.NORMAL);

                    resultList.add(bucket);
                } catch (Throwable t) {
                    // Failed buckets are skipped without stopping the loop. Forbidden errors are
                    // skipped without being logged.
                    if (!S3CompatibleUtils.isForbiddenException(t)) {
                        alerter.error(t);
                    }
                }
            }
        } catch (Throwable t) {
            // The error is logged, and resultList stays null, which callers treat as an invalid
            // endpoint.
            alerter.error(t);
        }

        alerter.l7info("s3compatible.services.discovery.bucket.finished");

        return resultList;
    }


    /**
     * Lists buckets in the endpoint's default region. It returns true only when that call fails
     * with an error classified as an invalid certificate. Success, or any other failure, returns
     * false.
     */
    private static boolean isInvalidCertificate(final S3CompatibleDiscoveryItem di) {
        try (S3Client s3Client = S3CompatibleUtils.createS3Client(di.getAccessKey(),
                                                       di.getSecretAccessKey(),
                                                       di.getEndpoint(),
                                                       S3CompatibleUtils.getDefaultRegion(di.getEndpoint()))) {
            s3Client.listBuckets();
            return false;
        } catch(Throwable t) {
            return S3CompatibleUtils.isInvalidCertificateException(t);
        }
    }

    // Issues a dummy request so the endpoint's error response reveals the region it expects
    private static String getExpectedRegionByDefault(final S3CompatibleDiscoveryItem di) {
        // This value is returned unchanged when the request succeeds or when the error names no
        // region.
        String defaultRegion = S3CompatibleUtils.getDefaultRegion(di.getEndpoint());
        try (S3Client s3Client = S3CompatibleUtils.createS3Client(di.getAccessKey(),
                                                       di.getSecretAccessKey(),
                                                       di.getEndpoint(),
                                                       defaultRegion)) {
            s3Client.getObject(GetObjectRequest.builder().bucket("any").key("any").build());
        } catch (Throwable t) {
            // The region is read from the failure. The default is passed in so the helper can
            // compare against it.
            String detectedRegion = S3CompatibleUtils.detectRegionFromException(t, defaultRegion);
            if (detectedRegion != null){
                defaultRegion = detectedRegion;
            }
        }

        return defaultRegion;
    }

    /**
     * The result says whether discovery may go on with this certificate. It changes the item only
     * when the key differs and automatic acceptance is enabled.
     */
    private static boolean isUpdateNewCertAutomatically(final S3CompatibleDiscoveryItem di, String newPinnedKey, DateTime timestamp){
        boolean isSameCert = newPinnedKey.equals(di.getPinnedKeyWithoutIp());
        // The new key is stored together with the endpoint's public IP, and the item's updated
        // time moves to the discovery timestamp. Buckets built later take that time as their added
        // and updated times.
        if (!isSameCert && di.getIsAcceptNewCertificateAutomatically()) {
            di.setPinnedKey(newPinnedKey, S3CompatibleUtils.getPublicIp(di.getEndpoint()));
            di.setUpdated(timestamp);
            return true;
        } else if (!isSameCert && !di.getIsAcceptNewCertificateAutomatically()) {
            return false;
        }

        // This is reached only when the keys are equal, so the result is always true here.
        return isSameCert;
    }

    /**
     * Both the UUID and the name of a new region are the bare region id, not a UUID built by
     * createUuid. isObjectLockSupported uses that UUID directly as a region when it creates a
     * client.
     */
    private static S3CompatibleRegion createNewRegion(final String regionId,
                                                      final S3CompatibleDiscoveryItem di,
                                                      final DateTime timestamp) {
        S3CompatibleRegion s3CompatibleRegion = new S3CompatibleRegion()
                                                                .setUuid(regionId)
                                                                .setName(regionId)
                                                                .setDiscoveryItem(di)
                                                                .setAdded(timestamp)
                                                                .setUpdated(timestamp);
        // The condition is set separately because the chained setters above return the region
        // type, and the condition setter is not part of that chain.
        s3CompatibleRegion.setCondition(Hierarchical.CONDITION.NORMAL);

        return s3CompatibleRegion;
    }
}
