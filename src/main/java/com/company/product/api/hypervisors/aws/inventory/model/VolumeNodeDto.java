/*
 * Inventory node for a volume; Ec2InstanceExtendedNodeInfo holds its disks as an array of these.
 * The two-argument constructor sets only the volume id and device.
 */
package com.company.product.api.hypervisors.aws.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VolumeNodeDto extends InventoryNodeImpl {

    private String diskIdentifier;

    /**
     * This is a primitive long, so it reads 0 until it is set.
     */
    private long allocated;

    private boolean canBeProcessed;

    private String storageVid;

    /**
     * This is boxed, so it may be null; the Lombok getter is getIsRoot.
     */
    private Boolean isRoot;

    private String volumeId;

    private String device;

    public VolumeNodeDto() {
    }

    public VolumeNodeDto(String volumeId, String device) {
        this.volumeId = volumeId;
        this.device = device;
    }
}
