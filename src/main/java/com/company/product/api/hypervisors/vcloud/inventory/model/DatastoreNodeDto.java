package com.company.product.api.hypervisors.vcloud.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DatastoreNodeDto extends InventoryNodeImpl {

    private Void value0;

    private long freeSpace;

    private long capacity;

    public DatastoreNodeDto() {
    }

    public DatastoreNodeDto(Void value0, long freeSpace, long capacity) {
        this.value0 = value0;
        this.freeSpace = freeSpace;
        this.capacity = capacity;
    }
}
