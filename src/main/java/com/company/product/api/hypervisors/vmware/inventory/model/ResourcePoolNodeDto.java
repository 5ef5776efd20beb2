package com.company.product.api.hypervisors.vmware.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ResourcePoolNodeDto extends VmwareNodeDto {

    private long hwVersion;

    private Long largestMemorySize;

    private boolean usedMemoryLimit;

    public ResourcePoolNodeDto() {
    }

    public ResourcePoolNodeDto(long hwVersion, Long largestMemorySize, boolean usedMemoryLimit) {
        this.hwVersion = hwVersion;
        this.largestMemorySize = largestMemorySize;
        this.usedMemoryLimit = usedMemoryLimit;
    }
}
