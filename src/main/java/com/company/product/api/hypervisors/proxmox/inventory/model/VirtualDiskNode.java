/*
 * Inventory node for one Proxmox virtual disk, listed in VirtualMachineExtendedNodeInfo.disks.
 * Capacity and allocated are boxed, so null can stand apart from zero.
 */
package com.company.product.api.hypervisors.proxmox.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualDiskNode extends InventoryNodeImpl {

    private String diskIdentifier;

    private Long capacity;

    private Long allocated;

    private boolean canBeProcessed;

    private String storageVid;

    private boolean value0;

    private boolean value1;

    public VirtualDiskNode() {
    }

    /**
     * Sets only value0 and value1; every other field keeps its default, which is null for the
     * objects and false for canBeProcessed.
     */
    public VirtualDiskNode(boolean value0, boolean value1) {
        this.value0 = value0;
        this.value1 = value1;
    }
}
