/*
 * Inventory node for a datastore under vCloud, pointing to its datastore cluster by vid and giving
 * its free space and capacity.
 */
package com.company.product.api.hypervisors.vcloud.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DatastoreNodeDto extends InventoryNodeImpl {

    private String datastoreClusterVid;

    private long freeSpace;

    private long capacity;

    /**
     * Declared by hand because writing the three-argument constructor removes the no-argument one
     * that Java would otherwise supply.
     */
    public DatastoreNodeDto() {
    }

    public DatastoreNodeDto(String datastoreClusterVid, long freeSpace, long capacity) {
        this.datastoreClusterVid = datastoreClusterVid;
        this.freeSpace = freeSpace;
        this.capacity = capacity;
    }
}
