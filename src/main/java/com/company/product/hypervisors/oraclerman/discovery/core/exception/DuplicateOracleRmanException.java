/*
 * Checked exception that hands the caller the item already in the inventory, so a duplicate add
 * can be answered with that item.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;

/**
 * Another discovery item already stands for the same database (the same host and SID); it is
 * carried here.
 */
public class DuplicateOracleRmanException extends Exception {

    private final OracleRmanDiscoveryItem existingDi;

    /**
     * No message is set, so getMessage() gives null; the existing item is the whole payload.
     */
    public DuplicateOracleRmanException(OracleRmanDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }

    public OracleRmanDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
