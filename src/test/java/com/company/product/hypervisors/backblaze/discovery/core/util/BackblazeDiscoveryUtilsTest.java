/*
 * Exercises BackblazeDiscoveryUtils.compare, which sets a freshly discovered bucket list against a
 * stored one and splits the difference into insert, delete and update contexts. Buckets are built
 * with uuids from createUuid, so the check at the end also pins the uuid format. The update case
 * is checked by identity, which shows that the stored bucket object itself is changed and handed
 * back.
 */
package com.company.product.hypervisors.backblaze.discovery.core.util;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BackblazeDiscoveryUtilsTest {

    /**
     * Two fixed instants: BEFORE stamps the stored buckets and NOW the rediscovered ones, so an
     * update shows up as a changed timestamp.
     */
    private static final DateTime BEFORE = new DateTime(2024, 1, 1, 0, 0);
    private static final DateTime NOW = new DateTime(2024, 2, 1, 0, 0);

    /**
     * The uuid joins the item's access key, the region and the name, for example K1, us-west-002
     * and media give "K1_us-west-002_media".
     */
    private static BackblazeBucket bucket(String accessKey, String name, boolean objectLock, DateTime updated) {
        BackblazeDiscoveryItem di = new BackblazeDiscoveryItem();
        di.setAccessKey(accessKey);
        return new BackblazeBucket()
                .setUuid(BackblazeDiscoveryUtils.createUuid(di, "us-west-002", name))
                .setName(name)
                .setSupportObjectLock(objectLock)
                .setUpdated(updated);
    }

    private static BackblazeDiscoveryContext context(BackblazeBucket... buckets) {
        // The varargs are copied into an ArrayList, so compare gets a list it can change.
        return new BackblazeDiscoveryContext().setBuckets(new ArrayList<>(Arrays.asList(buckets)));
    }

    @Test
    void aRefreshInsertsNewBucketsDeletesGoneOnesAndUpdatesChangedLockFlags() {
        BackblazeBucket photos = bucket("K1", "photos", false, BEFORE);
        BackblazeBucket logs = bucket("K1", "logs", false, BEFORE);
        BackblazeBucket archive = bucket("K1", "archive", true, BEFORE);
        BackblazeBucket media = bucket("K1", "media", false, BEFORE);
        BackblazeBucket newDocs = bucket("K1", "docs", false, NOW);

        // The first context is what discovery just found and the second is what is stored. Photos
        // changed its lock flag, archive is unchanged, media came back under key K2, logs is gone
        // and docs is new.
        BackblazeComparedContext compared = BackblazeDiscoveryUtils.compare(
                context(bucket("K1", "photos", true, NOW), bucket("K1", "archive", true, NOW), bucket("K2", "media", true, NOW), newDocs),
                context(photos, logs, archive, media));

        // Only docs is inserted and only logs is deleted. Media, despite the new key and flag, is
        // neither inserted, deleted nor updated, and it keeps its K1 uuid.
        assertEquals(Arrays.asList(newDocs), compared.getInsertContext().getBuckets());
        assertEquals(Arrays.asList(logs), compared.getDeleteContext().getBuckets());
        List<BackblazeBucket> updated = compared.getUpdateContext().getBuckets();
        assertEquals(1, updated.size());
        // The update list holds the stored photos object, now carrying the rediscovered lock flag
        // and NOW timestamp. Archive is absent because nothing about it changed.
        assertSame(photos, updated.get(0));
        assertTrue(photos.getSupportObjectLock());
        assertEquals(NOW, photos.getUpdated());
        assertEquals("K1_us-west-002_media", media.getUuid());
    }
}
