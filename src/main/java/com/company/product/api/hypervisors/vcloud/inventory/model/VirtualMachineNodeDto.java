/*
 * Inventory node for a virtual machine under vCloud: host, storage profile, vApp and VDC
 * references, power and replication state, OS facts, reasons the machine is not supported or draws
 * a warning, and an optional VirtualMachineExtendedNodeInfo. Lombok adds chained getters and
 * setters only.
 */
package com.company.product.api.hypervisors.vcloud.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachineNodeDto extends InventoryNodeImpl {

    /**
     * Boxed with an is prefix, so the accessors are getIsReplica and setIsReplica.
     */
    private Boolean isReplica;

    private VirtualMachineExtendedNodeInfo extendedInfo;

    private String powerState;

    private String hostLid;

    private Integer socketCount;

    private String hostVid;

    private String hostVersion;

    private Set<String> lids;

    /**
     * Boxed and named without an is prefix, so the accessors are getTemplate and setTemplate.
     */
    private Boolean template;

    private boolean windowsPlatform;

    private String notSupportedReason;

    private String warningReason;

    private String replicationState;

    private boolean value11;

    private String osType;

    private String storageProfileVid;

    private String vappVid;

    private String vdcVid;

    public VirtualMachineNodeDto() {
    }

    /**
     * Sets sixteen fields in declaration order and leaves isReplica and extendedInfo null. Many
     * neighbouring parameters are Strings, so a swapped pair such as vappVid and vdcVid still
     * compiles.
     */
    public VirtualMachineNodeDto(String powerState, String hostLid, Integer socketCount, String hostVid, String hostVersion, Set<String> lids, Boolean template, boolean windowsPlatform, String notSupportedReason, String warningReason, String replicationState, boolean value11, String osType, String storageProfileVid, String vappVid, String vdcVid) {
        this.powerState = powerState;
        this.hostLid = hostLid;
        this.socketCount = socketCount;
        this.hostVid = hostVid;
        this.hostVersion = hostVersion;
        // The set is stored by reference, so later changes to it show in the node.
        this.lids = lids;
        this.template = template;
        this.windowsPlatform = windowsPlatform;
        this.notSupportedReason = notSupportedReason;
        this.warningReason = warningReason;
        this.replicationState = replicationState;
        this.value11 = value11;
        this.osType = osType;
        this.storageProfileVid = storageProfileVid;
        this.vappVid = vappVid;
        this.vdcVid = vdcVid;
    }
}
