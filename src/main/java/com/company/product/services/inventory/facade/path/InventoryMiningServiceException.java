/*
 * The exception type for failures while searching the inventory or building an item's path.
 */
package com.company.product.services.inventory.facade.path;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when the inventory can't be searched or a path can't be built.
 */
public class InventoryMiningServiceException extends GenericServiceException {

    public InventoryMiningServiceException() {
        super();
    }

    public InventoryMiningServiceException(String message) {
        super(message);
    }

    public InventoryMiningServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public InventoryMiningServiceException(Throwable cause) {
        super(cause);
    }
}
