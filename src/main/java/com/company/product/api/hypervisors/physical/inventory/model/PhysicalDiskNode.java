/*
 * Disk node of a physical machine, holding its volume nodes as an array.
 */
package com.company.product.api.hypervisors.physical.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalDiskNode extends PhysicalNodeDto {

    private String diskIdentifier;

    private Long allocated;

    /**
     * Primitive, so false unless set; the getter is isCanBeProcessed.
     */
    private boolean canBeProcessed;

    private PhysicalVolumeNode[] volumes;
}
