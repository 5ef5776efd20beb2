/*
 * Checked exception carrying the discovery item whose endpoint certificate expired, read back
 * through the Lombok getter; no message is set, so getMessage returns null.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;

import lombok.Getter;

/**
 * The certificate of the endpoint has expired.
 */
@Getter
public class S3CompatibleExpiredCertificateException extends Exception {

    private final S3CompatibleDiscoveryItem discoveryItem;

    public S3CompatibleExpiredCertificateException(S3CompatibleDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
    }
}
