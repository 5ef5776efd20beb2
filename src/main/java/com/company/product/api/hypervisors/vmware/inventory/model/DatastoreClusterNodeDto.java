package com.company.product.api.hypervisors.vmware.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DatastoreClusterNodeDto extends VmwareNodeDto {

    private Void sdrsEnabled;

    private Void freeSpace;

    private Void capacity;

    public DatastoreClusterNodeDto() {
    }

    public DatastoreClusterNodeDto(Void sdrsEnabled, Void freeSpace, Void capacity) {
        this.sdrsEnabled = sdrsEnabled;
        this.freeSpace = freeSpace;
        this.capacity = capacity;
    }
}
