/*
 * Makes the inventory nodes for the two Backblaze item kinds, copying id, vid, name and
 * accessibility from the item. An account becomes a plain node; a bucket becomes a bucket-specific
 * node marked replicable. Neither method reads fillInExtendedInfo, so both return the same node
 * either way.
 */
package com.company.product.hypervisors.backblaze.inventory.facade.factory;

import com.company.product.api.hypervisors.backblaze.inventory.dto.BucketNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Builds the inventory nodes of the Backblaze accounts and their buckets; a bucket is a leaf.
 */
@Component
public class BackblazeInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * No value is checked: a null id or name is copied into the node as it is.
     */
    protected InventoryNode create(BackblazeDiscoveryItem di, boolean fillInExtendedInfo) {
        return new InventoryNodeImpl()
                .setIdentifier(di.getId())
                .setVid(InventoryTypeService.toVid(di))
                .setName(di.getName())
                .setAccessible(di.isAccessible());
    }

    /**
     * Every bucket node is marked replicable, whatever the bucket's own state.
     */
    protected InventoryNode create(BackblazeBucket bucket, boolean fillInExtendedInfo) {
        return new BucketNodeDto()
                .setIdentifier(bucket.getId())
                .setVid(InventoryTypeService.toVid(bucket))
                .setName(bucket.getName())
                .setAccessible(bucket.isAccessible())
                .setReplicable(true);
    }
}
