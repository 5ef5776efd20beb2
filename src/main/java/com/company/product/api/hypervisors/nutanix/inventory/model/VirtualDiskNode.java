/*
 * Nutanix virtual disk node with its identifier, allocated size, storage vid and the
 * canBeProcessed, shared and onVolumeGroup flags.
 */
package com.company.product.api.hypervisors.nutanix.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualDiskNode extends InventoryNodeImpl {

    private String diskIdentifier;

    private Long allocated;

    private boolean canBeProcessed;

    private String storageVid;

    private Boolean shared;

    private Boolean onVolumeGroup;

    public VirtualDiskNode() {
    }

    /**
     * Sets only the two flags. They are Boolean rather than boolean, so they can be null, which
     * the Hyper-V disk's shared and physical flags cannot.
     */
    public VirtualDiskNode(Boolean shared, Boolean onVolumeGroup) {
        this.shared = shared;
        this.onVolumeGroup = onVolumeGroup;
    }
}
