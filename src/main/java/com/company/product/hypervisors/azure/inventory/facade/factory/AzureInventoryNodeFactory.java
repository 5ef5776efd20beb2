/*
 * Maps the two Azure model types onto InventoryNodeImpl nodes, each with its id, vid, name and
 * accessibility taken from the item. Only container nodes are marked replicable.
 */
package com.company.product.hypervisors.azure.inventory.facade.factory;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Builds the inventory nodes of the Azure storage accounts and their blob containers.
 */
@Component
public class AzureInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * A storage account node is not marked replicable.
     */
    protected InventoryNode create(AzureDiscoveryItem di, boolean fillInExtendedInfo) {
        return new InventoryNodeImpl()
                .setIdentifier(di.getId())
                .setVid(InventoryTypeService.toVid(di))
                .setName(di.getName())
                .setAccessible(di.isAccessible());
    }

    /**
     * Unlike an account node, every container node is marked replicable.
     */
    protected InventoryNode create(AzureBlobContainer container, boolean fillInExtendedInfo) {
        return new InventoryNodeImpl()
                .setIdentifier(container.getId())
                .setVid(InventoryTypeService.toVid(container))
                .setName(container.getName())
                .setAccessible(container.isAccessible())
                .setReplicable(true);
    }
}
