/*
 * Extra Nutanix VM details: storage vid, hwUuid, version, CPU and memory figures, size, and arrays
 * of disk and NIC nodes that stay null until set.
 */
package com.company.product.api.hypervisors.nutanix.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VirtualMachineExtendedNodeInfo {

    private String storageVid;

    private String hwUuid;

    private Long version;

    private int cpu;

    private long memorySize;

    private long size;

    private VirtualDiskNode[] disks;

    private VirtualNicNode[] nics;
}
