/*
 * Hyper-V virtual disk node with its identifier, capacity and allocated size, storage vid and
 * path, and the canBeProcessed, shared and physical flags.
 */
package com.company.product.api.hypervisors.hyperv.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualDiskNode extends HypervNodeDto {

    private String diskIdentifier;

    private Long capacity;

    private Long allocated;

    private boolean canBeProcessed;

    private String storageVid;

    private String storagePath;

    private boolean shared;

    private boolean physical;

    public VirtualDiskNode() {
    }

    /**
     * Sets only the shared and physical flags; every other field keeps its default, which is null
     * for the objects and false for canBeProcessed.
     */
    public VirtualDiskNode(boolean shared, boolean physical) {
        this.shared = shared;
        this.physical = physical;
    }
}
