/*
 * Extra virtual machine detail held by VirtualMachineNodeDto.extendedInfo: disk and NIC nodes,
 * size, host and storage vids, hwUuid, version, CPU and memory. @Data compares the arrays element
 * by element.
 */
package com.company.product.api.hypervisors.vcloud.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VirtualMachineExtendedNodeInfo {

    private VirtualDiskNodeDto[] disks;

    private VirtualNicNodeDto[] nics;

    private long size;

    private String hostVid;

    private String storageVid;

    private String hwUuid;

    private Long version;

    private int cpu;

    private long memorySize;
}
