/*
 * Inventory node for a Nutanix host, holding its version, hwVersion, the cluster's lid, socket
 * count and memory size, plus a NutanixHostExtendedNodeInfo.
 */
package com.company.product.api.hypervisors.nutanix.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NutanixHostNodeDto extends InventoryNodeImpl {

    private NutanixHostExtendedNodeInfo extendedInfo;

    private String version;

    private Long hwVersion;

    private String clusterLid;

    private int socketCount;

    private long memorySize;

    public NutanixHostNodeDto() {
    }

    /**
     * Sets the five scalars and leaves extendedInfo null. socketCount and memorySize are
     * primitives, so unlike on the Hyper-V host they cannot be null.
     */
    public NutanixHostNodeDto(String version, Long hwVersion, String clusterLid, int socketCount, long memorySize) {
        this.version = version;
        this.hwVersion = hwVersion;
        this.clusterLid = clusterLid;
        this.socketCount = socketCount;
        this.memorySize = memorySize;
    }
}
