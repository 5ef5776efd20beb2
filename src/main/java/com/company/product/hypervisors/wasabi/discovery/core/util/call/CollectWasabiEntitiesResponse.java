/*
 * Carries the result of collecting Wasabi entities: whether access succeeded, the throwable from
 * the accessibility check if one was raised, and the buckets grouped under a region key. Values
 * are set only in the constructor and read back through getters, and the map is returned as the
 * same reference that was passed in.
 */
package com.company.product.hypervisors.wasabi.discovery.core.util.call;

import java.util.List;
import java.util.Map;

import software.amazon.awssdk.services.s3.model.Bucket;

public class CollectWasabiEntitiesResponse {

    private boolean accessible;
    private Throwable accessibilityCheckException;
    /**
     * Package-private, unlike the other two fields, so code in the same package can read or
     * replace it directly.
     */
    Map<String, List<Bucket>> bucketsByRegion;

    public CollectWasabiEntitiesResponse(boolean accessible, Throwable accessibilityCheckException, Map<String, List<Bucket>> bucketsByRegion) {
        this.accessible = accessible;
        this.accessibilityCheckException = accessibilityCheckException;
        this.bucketsByRegion = bucketsByRegion;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public Throwable getAccessibilityCheckException() {
        return accessibilityCheckException;
    }

    public Map<String, List<Bucket>> getBucketsByRegion() {
        return bucketsByRegion;
    }
}
