/*
 * Inventory node for an EC2 instance that holds its id, state, types, region, platform and an
 * Ec2InstanceExtendedNodeInfo. The ten-argument constructor fills the scalar fields and the lids
 * set. It leaves hasMarketplaceId and extendedInfo null and hasTransporter false.
 */
package com.company.product.api.hypervisors.aws.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Ec2InstanceNodeDto extends InventoryNodeImpl {

    /**
     * This is boxed, so null means it was never set; the getter is getHasMarketplaceId.
     */
    private Boolean hasMarketplaceId;

    private Ec2InstanceExtendedNodeInfo extendedInfo;

    private boolean hasTransporter;

    private String instanceId;

    private String state;

    private String instanceType;

    private String virtualizationType;

    /**
     * The constructor stores the passed set itself, so later changes the caller makes to that set
     * show through here.
     */
    private Set<String> lids;

    private boolean hasRootDisk;

    private String regionVid;

    /**
     * Lombok generates isWindowsPlatform and setWindowsPlatform, the same accessor names
     * AmiNodeDto gets from its isWindowsPlatform field.
     */
    private boolean windowsPlatform;

    private String accountType;

    private String osType;

    public Ec2InstanceNodeDto() {
    }

    public Ec2InstanceNodeDto(String instanceId, String state, String instanceType, String virtualizationType, Set<String> lids, boolean hasRootDisk, String regionVid, boolean windowsPlatform, String accountType, String osType) {
        this.instanceId = instanceId;
        this.state = state;
        this.instanceType = instanceType;
        this.virtualizationType = virtualizationType;
        this.lids = lids;
        this.hasRootDisk = hasRootDisk;
        this.regionVid = regionVid;
        this.windowsPlatform = windowsPlatform;
        this.accountType = accountType;
        this.osType = osType;
    }
}
