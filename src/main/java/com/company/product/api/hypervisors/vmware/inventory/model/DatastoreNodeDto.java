/*
 * Inventory node for a VMware datastore, linked to its datastore cluster by vid, with free space,
 * capacity and an array of host morIds in readOnlyHostMorIds.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DatastoreNodeDto extends VmwareNodeDto {

    private String datastoreClusterVid;

    private long freeSpace;

    private long capacity;

    private String[] readOnlyHostMorIds;

    public DatastoreNodeDto() {
    }

    /**
     * Keeps the array as passed, so later writes to it change this node, and the getter returns
     * the same array.
     */
    public DatastoreNodeDto(String datastoreClusterVid, long freeSpace, long capacity, String[] readOnlyHostMorIds) {
        this.datastoreClusterVid = datastoreClusterVid;
        this.freeSpace = freeSpace;
        this.capacity = capacity;
        this.readOnlyHostMorIds = readOnlyHostMorIds;
    }
}
