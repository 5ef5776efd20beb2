/*
 * Inventory node for a resource pool. It links the pool to its cluster and host by vid, and
 * carries transporter flags, extended limits and memory sizing.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ResourcePoolNodeDto extends VmwareNodeDto {

    private boolean hasTransporterAppliance;

    private boolean hasJournalServiceOnTransporter;

    private String clusterVid;

    private String hostVid;

    private ProxyTransporterNodeInfo proxyTransporterNodeInfo;

    private ResourcePoolExtendedNodeInfo extendedInfo;

    /**
     * Primitive long, unlike the nullable Long hwVersion of EsxHostNodeDto, so an unset value
     * reads as 0.
     */
    private long hwVersion;

    private Long largestMemorySize;

    private boolean usedMemoryLimit;

    public ResourcePoolNodeDto() {
    }

    /**
     * Sets only the three sizing fields; every other field keeps its default of false or null.
     */
    public ResourcePoolNodeDto(long hwVersion, Long largestMemorySize, boolean usedMemoryLimit) {
        this.hwVersion = hwVersion;
        this.largestMemorySize = largestMemorySize;
        this.usedMemoryLimit = usedMemoryLimit;
    }
}
