/*
 * Inventory node for a Nutanix virtual machine, with its cluster references, power and replication
 * state, OS type, socket count, lids and four disk flags. The full disk and NIC lists live in a
 * VirtualMachineExtendedNodeInfo.
 */
package com.company.product.api.hypervisors.nutanix.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachineNodeDto extends InventoryNodeImpl {

    private Boolean isReplica;

    private VirtualMachineExtendedNodeInfo extendedInfo;

    private String powerState;

    private String clusterVid;

    private String clusterLid;

    private int socketCount;

    private Set<String> lids;

    private boolean hasSharedDisk;

    private boolean hasAllSharedDisk;

    private boolean hasOnVolumeGroupDisk;

    private boolean hasAllVolumeGroupDisk;

    private String replicationState;

    private String osType;

    public VirtualMachineNodeDto() {
    }

    /**
     * Stores eleven values as given and leaves isReplica and extendedInfo null; the lids set is
     * shared with the caller, not copied. The four disk flags are independent fields, so nothing
     * here stops hasAllSharedDisk from being true while hasSharedDisk is false.
     */
    public VirtualMachineNodeDto(String powerState, String clusterVid, String clusterLid, int socketCount, Set<String> lids, boolean hasSharedDisk, boolean hasAllSharedDisk, boolean hasOnVolumeGroupDisk, boolean hasAllVolumeGroupDisk, String replicationState, String osType) {
        this.powerState = powerState;
        this.clusterVid = clusterVid;
        this.clusterLid = clusterLid;
        this.socketCount = socketCount;
        this.lids = lids;
        this.hasSharedDisk = hasSharedDisk;
        this.hasAllSharedDisk = hasAllSharedDisk;
        this.hasOnVolumeGroupDisk = hasOnVolumeGroupDisk;
        this.hasAllVolumeGroupDisk = hasAllVolumeGroupDisk;
        this.replicationState = replicationState;
        this.osType = osType;
    }
}
