/*
 * Inventory node for a Hyper-V virtual machine, holding its host references, power and replication
 * state, OS details, a set of lids and disk flags. A VirtualMachineExtendedNodeInfo carries the
 * full disk and NIC lists. The flags hasSharedDisk and hasPhysicalDisk are stored as given, and
 * nothing here derives them from the disk array.
 */
package com.company.product.api.hypervisors.hyperv.inventory.model;

import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachineNodeDto extends HypervNodeDto {

    private String hostVid;

    private Boolean isReplica;

    private ProxyTransporterNodeInfo proxyTransporterNodeInfo;

    private VirtualMachineExtendedNodeInfo extendedInfo;

    private String powerState;

    private String hostLid;

    private Integer socketCount;

    private Set<String> lids;

    private boolean hasSharedDisk;

    private boolean hasPhysicalDisk;

    private boolean windowsPlatform;

    private String replicationState;

    /**
     * Because this primitive boolean is named with an is prefix, Lombok drops the prefix in the
     * setter, giving setReplicatedFromBackupObject, while the getter keeps the field name.
     */
    private boolean isReplicatedFromBackupObject;

    private String osType;

    private String vmGeneration;

    public VirtualMachineNodeDto() {
    }

    /**
     * Takes twelve values and stores them as they are; isReplica, proxyTransporterNodeInfo and
     * extendedInfo are not among them and stay null. The lids set is kept by reference, so later
     * changes to the caller's set show through this node.
     */
    public VirtualMachineNodeDto(String powerState, String hostVid, String hostLid, Integer socketCount, Set<String> lids, boolean hasSharedDisk, boolean hasPhysicalDisk, boolean windowsPlatform, String replicationState, boolean isReplicatedFromBackupObject, String osType, String vmGeneration) {
        this.powerState = powerState;
        this.hostVid = hostVid;
        this.hostLid = hostLid;
        this.socketCount = socketCount;
        this.lids = lids;
        this.hasSharedDisk = hasSharedDisk;
        this.hasPhysicalDisk = hasPhysicalDisk;
        this.windowsPlatform = windowsPlatform;
        this.replicationState = replicationState;
        this.isReplicatedFromBackupObject = isReplicatedFromBackupObject;
        this.osType = osType;
        this.vmGeneration = vmGeneration;
    }
}
