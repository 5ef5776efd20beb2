/*
 * Immutable result of a bucket collection that reports whether the account could be reached, the
 * exception raised by that reachability check, and the buckets that were found.
 */
package com.company.product.hypervisors.backblaze.discovery.core.call;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;

import java.util.List;

import lombok.Getter;

@Getter
public class CollectBackblazeBucketResponse {

    private final boolean accessible;
    private final Throwable accessibilityCheckException;
    private final List<BackblazeBucket> buckets;

    /**
     * Stores all three values exactly as given and does no checking, so the exception and the
     * bucket list may be null.
     */
    public CollectBackblazeBucketResponse(boolean accessible, Throwable accessibilityCheckException, List<BackblazeBucket> buckets) {
        this.accessible = accessible;
        this.accessibilityCheckException = accessibilityCheckException;
        this.buckets = buckets;
    }

}
