/*
 * Holds the detail of an AMI node: disks and NICs as savepoint nodes, size, instance and
 * virtualization type, and an OriginalInfoDto. Chained setters return this.
 */
package com.company.product.api.hypervisors.aws.inventory.model;

import com.company.product.api.services.inventory.model.SavepointDiskNode;
import com.company.product.api.services.inventory.model.SavepointNicNode;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AmiExtendedNodeInfo {

    private SavepointDiskNode[] disks;

    private SavepointNicNode[] nics;

    private Long size;

    private String instanceType;

    private String virtualizationType;

    private OriginalInfoDto originalInfo;
}
