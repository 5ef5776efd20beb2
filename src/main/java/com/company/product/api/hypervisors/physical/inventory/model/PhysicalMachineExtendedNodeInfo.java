/*
 * Extra machine data: a disk array and sizes; Lombok equals compares the disks with
 * Arrays.deepEquals.
 */
package com.company.product.api.hypervisors.physical.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PhysicalMachineExtendedNodeInfo {

    private PhysicalDiskNode[] disks;

    private long size;

    private Long memorySize;
}
