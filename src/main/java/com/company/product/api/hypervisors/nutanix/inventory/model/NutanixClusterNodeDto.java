/*
 * Inventory node for a Nutanix cluster, holding hwVersion, the host count, the largest memory
 * size, a transporter flag and a NutanixClusterExtendedNodeInfo with cluster totals.
 */
package com.company.product.api.hypervisors.nutanix.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NutanixClusterNodeDto extends InventoryNodeImpl {

    private NutanixClusterExtendedNodeInfo extendedInfo;

    private Long hwVersion;

    private int hostCount;

    private long largestMemorySize;

    private boolean hasTransporter;

    public NutanixClusterNodeDto() {
    }

    /**
     * Sets the four scalars and leaves extendedInfo null. hostCount is kept both here and in
     * extendedInfo, and nothing keeps the two in step.
     */
    public NutanixClusterNodeDto(Long hwVersion, int hostCount, long largestMemorySize, boolean hasTransporter) {
        this.hwVersion = hwVersion;
        this.hostCount = hostCount;
        this.largestMemorySize = largestMemorySize;
        this.hasTransporter = hasTransporter;
    }
}
