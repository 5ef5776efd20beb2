/*
 * Nutanix storage container node with its free space and capacity.
 */
package com.company.product.api.hypervisors.nutanix.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class StorageContainerNodeDto extends InventoryNodeImpl {

    private Long freeSpace;

    private Long capacity;

    public StorageContainerNodeDto() {
    }

    /**
     * Stores both values as given; nothing checks that freeSpace is at most capacity or that
     * either value is non-null.
     */
    public StorageContainerNodeDto(Long freeSpace, Long capacity) {
        this.freeSpace = freeSpace;
        this.capacity = capacity;
    }
}
