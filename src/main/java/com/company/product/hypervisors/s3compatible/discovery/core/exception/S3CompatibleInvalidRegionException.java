/*
 * Checked exception carrying the discovery item with the unknown region, read back through its
 * Lombok getter; it passes no message, so getMessage returns null.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;

import lombok.Getter;

/**
 * The endpoint does not know a region of the discovery item.
 */
@Getter
public class S3CompatibleInvalidRegionException extends Exception {

    private final S3CompatibleDiscoveryItem discoveryItem;

    public S3CompatibleInvalidRegionException(S3CompatibleDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
    }
}
