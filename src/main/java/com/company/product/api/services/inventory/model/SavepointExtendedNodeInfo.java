/*
 * Holds one savepoint's hardware and network placement; disks and NICs are arrays of node objects,
 * so the same entries can also serve as inventory tree nodes.
 */
package com.company.product.api.services.inventory.model;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The hardware of a savepoint: processors, memory, size in KB, disks and network interfaces.
 */
@Data
@Accessors(chain = true)
public class SavepointExtendedNodeInfo {

    private Integer cpu;
    private Integer coreCountPerSocket;
    private Long memorySize;
    private Long version;
    private long size;
    private String hwUuid;
    private String generation;
    private SavepointDiskNode[] disks;
    private SavepointNicNode[] nics;
    private String virtualizationType;
    private String instanceType;
    private String vpcId;
    private String vpcCidrBlock;
    private String subnetId;
    private String subnetCidrBlock;
    private String availabilityZoneId;
    private List<String> securityGroupIds;
    private boolean hasRootDisk;
}
