/*
 * Inventory node for a Proxmox storage that adds two snapshot support flags and the free space and
 * capacity figures to InventoryNodeImpl. Setters return the node, so calls can be chained.
 */
package com.company.product.api.hypervisors.proxmox.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxStorageNodeDto extends InventoryNodeImpl {

    private boolean snapshotSupported;

    private boolean snapshotSupportedForTpmDisk;

    private long freeSpace;

    private long capacity;

    public ProxmoxStorageNodeDto() {
    }

    /**
     * Sets only the two space figures, so both snapshot flags read false until their setters run.
     */
    public ProxmoxStorageNodeDto(long freeSpace, long capacity) {
        this.freeSpace = freeSpace;
        this.capacity = capacity;
    }
}
