/*
 * Turns S3 compatible model objects into inventory nodes through three create overloads, one per
 * model type: discovery item, region and bucket. Each overload copies the object's id, its
 * inventory vid, its name and its accessibility. Item and region become InventoryNodeImpl, while a
 * bucket becomes S3CompatibleBucketNodeDto marked replicable. None of them sets children.
 */
package com.company.product.hypervisors.s3compatible.inventory.facade.factory;

import com.company.product.api.hypervisors.s3compatible.inventory.dto.S3CompatibleBucketNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Builds the inventory nodes of the S3 compatible storages, their regions and buckets; a bucket is a leaf.
 */
@Component
public class S3CompatibleInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * Node for a storage account: identifier and vid both derive from the item, with the vid built
     * by InventoryTypeService.
     */
    protected InventoryNode create(S3CompatibleDiscoveryItem di, boolean fillInExtendedInfo) {
        return new InventoryNodeImpl()
                .setIdentifier(di.getId())
                .setVid(InventoryTypeService.toVid(di))
                .setName(di.getName())
                .setAccessible(di.isAccessible());
    }

    /**
     * Region node, built the same way as the account node with no extra fields.
     */
    protected InventoryNode create(S3CompatibleRegion region, boolean fillInExtendedInfo) {
        return new InventoryNodeImpl()
                .setIdentifier(region.getId())
                .setVid(InventoryTypeService.toVid(region))
                .setName(region.getName())
                .setAccessible(region.isAccessible());
    }

    /**
     * Only buckets use the DTO subclass and set replicable to true.
     */
    protected InventoryNode create(S3CompatibleBucket bucket, boolean fillInExtendedInfo) {
        return new S3CompatibleBucketNodeDto()
                .setIdentifier(bucket.getId())
                .setVid(InventoryTypeService.toVid(bucket))
                .setName(bucket.getName())
                .setAccessible(bucket.isAccessible())
                .setReplicable(true);
    }
}
