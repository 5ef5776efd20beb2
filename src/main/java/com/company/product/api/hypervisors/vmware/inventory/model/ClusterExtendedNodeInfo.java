/*
 * Extra cluster detail held by ClusterNodeDto.extendedInfo: host count and vids, CPU count and
 * memory size, plus the thread count and memory size of one selected host.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ClusterExtendedNodeInfo {

    private int hostCount;

    private int cpuCount;

    private long memorySize;

    private List<String> hostVids;

    private int threadCountOfSelectedHost;

    private long memorySizeOfSelectedHost;

    public ClusterExtendedNodeInfo() {
    }

    /**
     * Stores hostVids by reference, so later changes to that list show here.
     */
    public ClusterExtendedNodeInfo(int hostCount, int cpuCount, long memorySize, List<String> hostVids, int threadCountOfSelectedHost, long memorySizeOfSelectedHost) {
        this.hostCount = hostCount;
        this.cpuCount = cpuCount;
        this.memorySize = memorySize;
        this.hostVids = hostVids;
        this.threadCountOfSelectedHost = threadCountOfSelectedHost;
        this.memorySizeOfSelectedHost = memorySizeOfSelectedHost;
    }
}
