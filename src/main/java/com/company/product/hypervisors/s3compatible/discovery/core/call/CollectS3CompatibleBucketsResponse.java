/*
 * Carries the outcome of a bucket collection through getters only: whether the storage was
 * reachable, the exception from that check, buckets grouped under string keys, and the flat list
 * of every bucket.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.call;

import java.util.List;
import java.util.Map;

import lombok.Getter;

import software.amazon.awssdk.services.s3.model.Bucket;

/**
 * Result of collecting S3 compatible buckets
 */
@Getter
public class CollectS3CompatibleBucketsResponse {
    private boolean accessible;
    private Throwable accessibilityCheckException;
    private Map<String, List<Bucket>> buckets;
    private List<Bucket> allBuckets;

    /**
     * Stores the passed references as they are, with no copy, so later changes to the given map or
     * list show through the getters.
     */
    public CollectS3CompatibleBucketsResponse(boolean accessible,
                                              Throwable accessibilityCheckException,
                                              Map<String, List<Bucket>> buckets,
                                              List<Bucket> allBuckets) {
        this.accessible = accessible;
        this.accessibilityCheckException = accessibilityCheckException;
        this.buckets = buckets;
        this.allBuckets = allBuckets;
    }

}
