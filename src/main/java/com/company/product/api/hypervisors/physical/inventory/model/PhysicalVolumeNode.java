/*
 * Volume node of a physical disk; every field is a primitive, so each reads 0 or false unless set.
 */
package com.company.product.api.hypervisors.physical.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalVolumeNode extends PhysicalNodeDto {

    private String volumeIdentifier;

    private boolean canBeProcessed;

    private int skipSupport;

    private long allocated;
}
