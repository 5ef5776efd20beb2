/*
 * A checked exception, with no message or cause, that carries the discovery item whose endpoint
 * certificate expired. Lombok exposes it through getDiscoveryItem.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;

import lombok.Getter;

/**
 * The certificate of the endpoint has expired.
 */
@Getter
public class BackblazeExpiredCertificateException extends Exception {

    private final BackblazeDiscoveryItem discoveryItem;

    public BackblazeExpiredCertificateException(BackblazeDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
    }
}
