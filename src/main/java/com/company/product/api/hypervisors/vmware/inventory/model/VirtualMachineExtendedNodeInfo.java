/*
 * Extended details of a virtual machine: its disk and NIC nodes as arrays, its original info,
 * placement vids, hardware UUID, and CPU and memory sizing.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VirtualMachineExtendedNodeInfo {

    private VirtualDiskNodeDto[] disks;

    private VirtualNicNodeDto[] nics;

    private long size;

    private OriginalInfoDto originalInfo;

    private String storageSnapshotUuid;

    private String hostVid;

    private String clusterVid;

    private String storageVid;

    private String hwUuid;

    private Long version;

    private int cpu;

    private long memorySize;
}
