/*
 * Inventory node for an AMI that adds region, replica, replication and failover fields and an
 * AmiExtendedNodeInfo to InventoryNodeImpl. The full constructor sets every scalar field except
 * isReplica, and leaves extendedInfo null until it is set.
 */
package com.company.product.api.hypervisors.aws.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AmiNodeDto extends InventoryNodeImpl {

    /**
     * This is a boxed Boolean with an is prefix, so Lombok generates getIsReplica and
     * setIsReplica.
     */
    private Boolean isReplica;

    private AmiExtendedNodeInfo extendedInfo;

    private String regionVid;

    private String virtualizationType;

    private boolean hasRootDisk;

    private String originInstanceId;

    private String replicationState;

    private String failoverTargetVid;

    /**
     * This is a primitive boolean with an is prefix, so Lombok drops the prefix in the setter and
     * generates isWindowsPlatform() and setWindowsPlatform().
     */
    private boolean isWindowsPlatform;

    public AmiNodeDto() {
    }

    public AmiNodeDto(String regionVid, String virtualizationType, boolean hasRootDisk, String originInstanceId, String replicationState, String failoverTargetVid, boolean isWindowsPlatform) {
        this.regionVid = regionVid;
        this.virtualizationType = virtualizationType;
        this.hasRootDisk = hasRootDisk;
        this.originInstanceId = originInstanceId;
        this.replicationState = replicationState;
        this.failoverTargetVid = failoverTargetVid;
        this.isWindowsPlatform = isWindowsPlatform;
    }
}
