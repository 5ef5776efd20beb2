/*
 * Inventory node for a VMware datastore cluster, with a boxed sdrsEnabled flag and boxed free
 * space and capacity, each null until set.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DatastoreClusterNodeDto extends VmwareNodeDto {

    private Boolean sdrsEnabled;

    private Long freeSpace;

    private Long capacity;

    public DatastoreClusterNodeDto() {
    }

    /**
     * Accepts null for freeSpace and capacity, unlike DatastoreNodeDto, whose long fields cannot
     * hold null.
     */
    public DatastoreClusterNodeDto(Boolean sdrsEnabled, Long freeSpace, Long capacity) {
        this.sdrsEnabled = sdrsEnabled;
        this.freeSpace = freeSpace;
        this.capacity = capacity;
    }
}
