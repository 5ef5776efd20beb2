package com.company.product.api.hypervisors.hyperv.inventory.model;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachineNodeDto extends HypervNodeDto {

    private String powerState;

    private String hostVid;

    private Void licensedUnitIdentifier;

    private int socketCount;

    private Set<String> lids;

    private boolean hasSharedDisk;

    private boolean hasPhysicalDisk;

    private boolean windowsPlatform;

    private String replicationState;

    private boolean isReplicatedFromBackupObject;

    private String osType;

    private Void vmGeneration;

    public VirtualMachineNodeDto() {
    }

    public VirtualMachineNodeDto(String powerState, String hostVid, Void licensedUnitIdentifier, int socketCount, Set<String> lids, boolean hasSharedDisk, boolean hasPhysicalDisk, boolean windowsPlatform, String replicationState, boolean isReplicatedFromBackupObject, String osType, Void vmGeneration) {
        this.powerState = powerState;
        this.hostVid = hostVid;
        this.licensedUnitIdentifier = licensedUnitIdentifier;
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
