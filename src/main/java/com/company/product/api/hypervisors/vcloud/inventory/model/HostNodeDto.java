/*
 * Inventory node for a host, with socket, core and thread counts, memory size, hostLid and morId.
 */
package com.company.product.api.hypervisors.vcloud.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class HostNodeDto extends InventoryNodeImpl {

    private int socketCount;

    private String value1;

    private String hostLid;

    private long memorySize;

    private String morId;

    private int threadCount;

    private int coreCount;

    /**
     * Kept explicit because the seven-argument constructor would otherwise leave the class without
     * a no-argument constructor.
     */
    public HostNodeDto() {
    }

    /**
     * Arguments follow field order, and a wrong order still compiles whenever the types match; for
     * example, swapping threadCount and coreCount stores each in the other's field.
     */
    public HostNodeDto(int socketCount, String value1, String hostLid, long memorySize, String morId, int threadCount, int coreCount) {
        this.socketCount = socketCount;
        this.value1 = value1;
        this.hostLid = hostLid;
        this.memorySize = memorySize;
        this.morId = morId;
        this.threadCount = threadCount;
        this.coreCount = coreCount;
    }
}
