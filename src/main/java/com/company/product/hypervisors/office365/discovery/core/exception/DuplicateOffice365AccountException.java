/*
 * Checked exception whose only state is the existing item, exposed through getExistingDi.
 */
package com.company.product.hypervisors.office365.discovery.core.exception;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;

/**
 * The Microsoft 365 organization is already discovered by another discovery item, which is carried
 * back to the caller.
 */
public class DuplicateOffice365AccountException extends Exception {

    /**
     * Final and set only by the constructor; since super gets no message, getMessage returns null.
     */
    private final Office365DiscoveryItem existingDi;

    public DuplicateOffice365AccountException(Office365DiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }

    public Office365DiscoveryItem getExistingDi() {
        return existingDi;
    }
}
