/*
 * Extra details of a Hyper-V virtual machine, kept apart from VirtualMachineNodeDto: its disk and
 * NIC nodes as arrays, host and storage references, sizes, CPU count and an OriginalInfoDto. Unset
 * arrays are null, not empty.
 */
package com.company.product.api.hypervisors.hyperv.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VirtualMachineExtendedNodeInfo {

    private VirtualDiskNode[] disks;

    private VirtualNicNode[] nics;

    private String hostVid;

    private String storagePath;

    private Boolean isRTCSupport;

    private Boolean isNativeAppAwareModeSupport;

    private long size;

    private OriginalInfoDto originalInfo;

    private String storageVid;

    private String hwUuid;

    private Long version;

    private int cpu;

    private long memorySize;
}
