/*
 * Pins how S3CompatibleDiscoveryUtils.compare splits a refresh into buckets to delete and buckets
 * to update.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.util;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.services.core.model.Hierarchical;

import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class S3CompatibleDiscoveryUtilsTest {

    /**
     * The two times differ so the test can see whether a stored bucket took the refreshed updated
     * time.
     */
    private static final DateTime BEFORE = new DateTime(2024, 1, 1, 0, 0);
    private static final DateTime NOW = new DateTime(2024, 2, 1, 0, 0);

    /**
     * The uuid is built from access key K1, the region and the name, so a bucket built twice with
     * one name gets the same uuid, which lets compare pair them.
     */
    private static S3CompatibleBucket bucket(String name, Hierarchical.CONDITION condition, DateTime updated) {
        S3CompatibleDiscoveryItem di = new S3CompatibleDiscoveryItem().setAccessKey("K1");
        S3CompatibleBucket bucket = new S3CompatibleBucket()
                .setUuid(S3CompatibleDiscoveryUtils.createUuid(di, "us-east-1", name))
                .setName(name)
                .setSupportObjectLock(false)
                .setUpdated(updated);
        bucket.setCondition(condition);
        return bucket;
    }

    /**
     * The region list is empty, so only the buckets take part in the comparison.
     */
    private static S3CompatibleDiscoveryContext context(S3CompatibleBucket... buckets) {
        return new S3CompatibleDiscoveryContext().setRegions(new ArrayList<>()).setBuckets(new ArrayList<>(Arrays.asList(buckets)));
    }

    @Test
    void aRefreshDeletesGoneBucketsAndUpdatesTheOnesFoundAgain() {
        S3CompatibleBucket photos = bucket("photos", Hierarchical.CONDITION.NOT_FOUND, BEFORE);
        S3CompatibleBucket logs = bucket("logs", Hierarchical.CONDITION.NORMAL, BEFORE);

        // The first context is what the refresh found, the second what was stored. logs, absent
        // from the refresh, goes to delete. The stored photos object goes to update, changed in
        // place to the found time NOW and condition NORMAL.
        S3CompatibleComparedContext compared = S3CompatibleDiscoveryUtils.compare(
                context(bucket("photos", Hierarchical.CONDITION.NORMAL, NOW)), context(photos, logs));

        assertEquals(Arrays.asList(logs), compared.getDeleteContext().getBuckets());
        assertEquals(Arrays.asList(photos), compared.getUpdateContext().getBuckets());
        assertEquals(NOW, photos.getUpdated());
        assertEquals(Hierarchical.CONDITION.NORMAL, photos.getCondition());
    }
}
