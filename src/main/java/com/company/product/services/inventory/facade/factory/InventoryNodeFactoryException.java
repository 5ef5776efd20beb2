/*
 * The exception type of node building. AbstractInventoryNodeFactory throws it for a missing
 * overload and for a failing overload, carrying the overload's own exception as cause.
 */
package com.company.product.services.inventory.facade.factory;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by an inventory node factory when it can't build a node.
 */
public class InventoryNodeFactoryException extends GenericServiceException {

    public InventoryNodeFactoryException() {
        super();
    }

    public InventoryNodeFactoryException(String message) {
        super(message);
    }

    public InventoryNodeFactoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public InventoryNodeFactoryException(Throwable cause) {
        super(cause);
    }
}
