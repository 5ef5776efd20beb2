/*
 * A checked exception that carries the discovery item already standing for the share, so a caller
 * can report it or use it.
 */
package com.company.product.hypervisors.nas.discovery.core.exception;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;

import lombok.Getter;

/**
 * Another NAS discovery item already stands for the same share.
 */
@Getter
public class DuplicateNasException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the item is left out when the exception is serialized and reads as null after
     * deserialization.
     */
    private final transient NasDiscoveryItem existingDi;

    public DuplicateNasException(NasDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }
}
