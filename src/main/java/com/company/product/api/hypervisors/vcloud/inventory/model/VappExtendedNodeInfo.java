/*
 * Extra vApp detail held by VappNodeDto.extendedInfo: its storage nodes, size, a boxed memory
 * size, and version.
 */
package com.company.product.api.hypervisors.vcloud.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VappExtendedNodeInfo {

    private VappStorageNodeDto[] disks;

    private long size;

    private Long memorySize;

    private Long version;
}
