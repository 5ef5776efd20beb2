package com.company.product.services.inventory.facade.integration;

import com.company.product.api.services.inventory.model.BackupObjectNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;

/**
 * Builds the inventory node of a model item of one hypervisor type (or, for HvType.NONE, of the
 * program's own items).
 */
public interface InventoryNodeFactory {

    /**
     * The node of the item; with fillInExtendedInfo the node also gets the details that are
     * costly to read, such as locks and states of related items.
     */
    InventoryNode create(Object item, boolean fillInExtendedInfo) throws InventoryNodeFactoryException;

    /**
     * The name of a backup object node with a description of its content, or null to keep its
     * name.
     */
    String createNameWithDescription(BackupObjectNode node);
}
