/*
 * Inventory node for a Proxmox virtual machine: host references, power and replication state, OS
 * facts and an optional VirtualMachineExtendedNodeInfo with its disks and NICs. Lombok adds
 * chained getters and setters only, and generates no equals or hashCode here.
 */
package com.company.product.api.hypervisors.proxmox.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachineNodeDto extends InventoryNodeImpl {

    private String hostVid;

    /**
     * Boxed with an is prefix, so the accessors are getIsReplica and setIsReplica; the same holds
     * for isTemplate.
     */
    private Boolean isReplica;

    private VirtualMachineExtendedNodeInfo extendedInfo;

    private String powerState;

    private String hostLid;

    private Integer socketCount;

    private Set<String> lids;

    /**
     * Primitive, so the getter is isWindowsPlatform and an unset value reads false.
     */
    private boolean windowsPlatform;

    private String replicationState;

    private String osType;

    private Boolean isTemplate;

    private String proxyTransporterVid;

    public VirtualMachineNodeDto() {
    }

    /**
     * Sets every field except isReplica and extendedInfo, which stay null until their setters run.
     * The lids set is stored by reference, so later changes to it show in the node.
     */
    public VirtualMachineNodeDto(String powerState, String hostVid, String hostLid, Integer socketCount, Set<String> lids, boolean windowsPlatform, String replicationState, String osType, Boolean isTemplate, String proxyTransporterVid) {
        this.powerState = powerState;
        this.hostVid = hostVid;
        this.hostLid = hostLid;
        this.socketCount = socketCount;
        this.lids = lids;
        this.windowsPlatform = windowsPlatform;
        this.replicationState = replicationState;
        this.osType = osType;
        this.isTemplate = isTemplate;
        this.proxyTransporterVid = proxyTransporterVid;
    }
}
