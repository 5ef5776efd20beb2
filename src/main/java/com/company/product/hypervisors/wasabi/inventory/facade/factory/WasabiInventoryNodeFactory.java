/*
 * Turns account, region and bucket models into inventory nodes, with one overload per model type.
 * Java picks the overload from the argument's static type at compile time. Each node takes the
 * model's id, name and accessible flag, plus a vid that InventoryTypeService.toVid derives from
 * that model.
 */
package com.company.product.hypervisors.wasabi.inventory.facade.factory;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Builds the inventory nodes of the Wasabi accounts, their regions and buckets.
 */
@Component
public class WasabiInventoryNodeFactory extends AbstractInventoryNodeFactory {

    protected InventoryNode create(WasabiDiscoveryItem di, boolean fillInExtendedInfo) {
        // Each setter returns the node, so the whole node is built and returned in one chained
        // expression.
        return new InventoryNodeImpl()
                .setIdentifier(di.getId())
                .setVid(InventoryTypeService.toVid(di))
                .setName(di.getName())
                .setAccessible(di.isAccessible());
    }

    protected InventoryNode create(WasabiRegion region, boolean fillInExtendedInfo) {
        return new InventoryNodeImpl()
                .setIdentifier(region.getId())
                .setVid(InventoryTypeService.toVid(region))
                .setName(region.getName())
                .setAccessible(region.isAccessible());
    }

    /**
     * Only buckets are marked replicable; accounts and regions keep whatever InventoryNodeImpl
     * holds by default.
     */
    protected InventoryNode create(WasabiBucket bucket, boolean fillInExtendedInfo) {
        return new InventoryNodeImpl()
                .setIdentifier(bucket.getId())
                .setVid(InventoryTypeService.toVid(bucket))
                .setName(bucket.getName())
                .setAccessible(bucket.isAccessible())
                .setReplicable(true);
    }
}
