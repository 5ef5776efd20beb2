/*
 * Inventory node for a Hyper-V cluster, adding proxy transporter info, hwVersion and largest
 * memory size to the shared Hyper-V node fields.
 */
package com.company.product.api.hypervisors.hyperv.inventory.model;

import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class HypervClusterNodeDto extends HypervNodeDto {

    private ProxyTransporterNodeInfo proxyTransporterNodeInfo;

    private Long hwVersion;

    private long largestMemorySize;

    public HypervClusterNodeDto() {
    }

    /**
     * Sets only these two values; proxyTransporterNodeInfo stays null until its setter is called.
     */
    public HypervClusterNodeDto(Long hwVersion, long largestMemorySize) {
        this.hwVersion = hwVersion;
        this.largestMemorySize = largestMemorySize;
    }
}
