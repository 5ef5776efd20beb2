/*
 * Inventory node for a virtual disk: its identifier, capacity, allocated size and storage vid, and
 * whether it can be processed or replicated in real time.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualDiskNodeDto extends VmwareNodeDto {

    private Boolean realtimeReplicable;

    private String rtrUnsupportedReason;

    private String diskIdentifier;

    private Long capacity;

    private Long allocated;

    private boolean canBeProcessed;

    private String storageVid;
}
