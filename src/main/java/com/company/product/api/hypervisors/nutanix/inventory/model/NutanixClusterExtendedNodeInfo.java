/*
 * Cluster-wide Nutanix totals kept apart from NutanixClusterNodeDto: host count, CPU count and
 * memory size, all primitive ints that default to 0.
 */
package com.company.product.api.hypervisors.nutanix.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class NutanixClusterExtendedNodeInfo {

    private int hostCount;

    private int cpuCount;

    /**
     * An int, so it holds at most 2147483647, whereas the host and VM nodes keep memory sizes as
     * long.
     */
    private int memorySize;

    public NutanixClusterExtendedNodeInfo() {
    }

    public NutanixClusterExtendedNodeInfo(int hostCount, int cpuCount, int memorySize) {
        this.hostCount = hostCount;
        this.cpuCount = cpuCount;
        this.memorySize = memorySize;
    }
}
