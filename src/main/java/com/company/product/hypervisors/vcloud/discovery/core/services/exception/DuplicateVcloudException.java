/*
 * Carries the discovery item that already holds the same director, so a catcher can name or reuse
 * it. There is no constructor with a message or a cause.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.core.service.GenericServiceException;

/**
 * Another discovery item already holds the vCloud Director this one leads to.
 */
public class DuplicateVcloudException extends GenericServiceException {

    /**
     * Set once in the constructor exactly as passed. The constructor does no check on it.
     */
    private final VcloudDiscoveryItem existingDi;

    public DuplicateVcloudException(VcloudDiscoveryItem existingDi) {
        super();
        this.existingDi = existingDi;
    }

    public VcloudDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
