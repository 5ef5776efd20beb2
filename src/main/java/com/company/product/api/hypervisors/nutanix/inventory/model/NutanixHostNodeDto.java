package com.company.product.api.hypervisors.nutanix.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NutanixHostNodeDto extends InventoryNodeImpl {

    private String version;

    private String hwVersion;

    private Void licensedUnitIdentifier;

    private int socketCount;

    private long memorySize;

    public NutanixHostNodeDto() {
    }

    public NutanixHostNodeDto(String version, String hwVersion, Void licensedUnitIdentifier, int socketCount, long memorySize) {
        this.version = version;
        this.hwVersion = hwVersion;
        this.licensedUnitIdentifier = licensedUnitIdentifier;
        this.socketCount = socketCount;
        this.memorySize = memorySize;
    }
}
