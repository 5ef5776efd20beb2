/*
 * The single exception type the inventory service's collector-facing methods declare.
 * InventoryNodeService also wraps node factory failures and missing collectors in it.
 */
package com.company.product.services.inventory.facade.collector;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by an inventory collector when it can't collect the inventory nodes.
 */
public class InventoryCollectorException extends GenericServiceException {

    public InventoryCollectorException() {
        super();
    }

    public InventoryCollectorException(String message) {
        super(message);
    }

    public InventoryCollectorException(String message, Throwable cause) {
        super(message, cause);
    }

    public InventoryCollectorException(Throwable cause) {
        super(cause);
    }
}
