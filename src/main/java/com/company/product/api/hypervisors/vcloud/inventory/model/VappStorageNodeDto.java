/*
 * One disk of a vApp, listed in VappExtendedNodeInfo.disks. Unlike VirtualDiskNodeDto, its
 * capacity and allocated fields are primitives, so they read 0 rather than null when never set.
 */
package com.company.product.api.hypervisors.vcloud.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VappStorageNodeDto extends InventoryNodeImpl {

    private String diskIdentifier;

    private long capacity;

    private long allocated;

    private boolean canBeProcessed;

    private String storageVid;
}
