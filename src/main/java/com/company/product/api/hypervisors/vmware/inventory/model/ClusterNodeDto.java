/*
 * Inventory node for a VMware cluster built on VmwareNodeDto, with flags for realtime replication,
 * IoFilter support and transporter services, plus proxy transporter info, master tenant vid,
 * extended info, hwVersion, host count and largest memory size.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ClusterNodeDto extends VmwareNodeDto {

    private boolean canSupportRealtimeReplication;

    /**
     * Boxed, so it has three states: null, true or false.
     */
    private Boolean esxHostSupportsIoFilter;

    private ProxyTransporterNodeInfo proxyTransporterNodeInfo;

    private String masterTenantVid;

    private boolean hasTransporterAppliance;

    private boolean hasJournalServiceOnTransporter;

    private ClusterExtendedNodeInfo extendedInfo;

    private Long hwVersion;

    private int hostCount;

    private Long largestMemorySize;

    public ClusterNodeDto() {
    }

    /**
     * Sets only hwVersion, hostCount and largestMemorySize; the flags read false and the object
     * fields stay null until set.
     */
    public ClusterNodeDto(Long hwVersion, int hostCount, Long largestMemorySize) {
        this.hwVersion = hwVersion;
        this.hostCount = hostCount;
        this.largestMemorySize = largestMemorySize;
    }
}
