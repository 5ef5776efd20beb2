/*
 * Holds a resource pool's CPU and memory limits together with the thread count and memory size of
 * a selected host, with value equality from @Data.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ResourcePoolExtendedNodeInfo {

    /**
     * Boxed, so null stays distinct from any number, while the two host fields below are
     * primitives that default to 0.
     */
    private Long cpuLimit;

    private Long memLimit;

    private int threadCountOfSelectedHost;

    private long memorySizeOfSelectedHost;

    public ResourcePoolExtendedNodeInfo() {
    }

    public ResourcePoolExtendedNodeInfo(Long cpuLimit, Long memLimit, int threadCountOfSelectedHost, long memorySizeOfSelectedHost) {
        this.cpuLimit = cpuLimit;
        this.memLimit = memLimit;
        this.threadCountOfSelectedHost = threadCountOfSelectedHost;
        this.memorySizeOfSelectedHost = memorySizeOfSelectedHost;
    }
}
