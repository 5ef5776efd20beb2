package com.company.product.api.hypervisors.vmware.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ClusterNodeDto extends VmwareNodeDto {

    private Long hwVersion;

    private int hostCount;

    private Long largestMemorySize;

    public ClusterNodeDto() {
    }

    public ClusterNodeDto(Long hwVersion, int hostCount, Long largestMemorySize) {
        this.hwVersion = hwVersion;
        this.hostCount = hostCount;
        this.largestMemorySize = largestMemorySize;
    }
}
