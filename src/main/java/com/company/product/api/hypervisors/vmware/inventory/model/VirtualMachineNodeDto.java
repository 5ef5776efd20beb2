/*
 * Inventory node for a virtual machine. It carries the VM's power, host, platform and replication
 * state, the reasons it may be unsupported, its extended details, and a list of ftVmVids. Lombok
 * generates the getters and chained setters, and addFtVmVid appends to that list one id at a time.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachineNodeDto extends VmwareNodeDto {

    private List<String> ftVmVids;

    private String clusterVid;

    private boolean hasSnapshot;

    private boolean ftEnabled;

    private Boolean realtimeReplicationSupported;

    private String rtrNotSupportedReason;

    private Boolean isRealtimeReplicationReplica;

    private Boolean isReplica;

    private VirtualMachineExtendedNodeInfo extendedInfo;

    private String powerState;

    private String hostLid;

    private Integer socketCount;

    private String hostVid;

    private String hostVersion;

    private Set<String> lids;

    private boolean vmTemplate;

    private boolean windowsPlatform;

    private String notSupportedReason;

    private String warningReason;

    private String replicationState;

    /**
     * A primitive boolean with an is prefix, so Lombok names its accessors
     * isReplicatedFromBackupObject and setReplicatedFromBackupObject. The boxed isReplica and
     * isRealtimeReplicationReplica get names such as getIsReplica and setIsReplica instead.
     */
    private boolean isReplicatedFromBackupObject;

    private String osType;

    private String proxyTransporterVid;

    public VirtualMachineNodeDto() {
    }

    /**
     * Leaves ftVmVids, clusterVid, the snapshot and fault tolerance flags, the real-time
     * replication fields and extendedInfo at their defaults.
     */
    public VirtualMachineNodeDto(String powerState, String hostLid, Integer socketCount, String hostVid, String hostVersion, Set<String> lids, boolean vmTemplate, boolean windowsPlatform, String notSupportedReason, String warningReason, String replicationState, boolean isReplicatedFromBackupObject, String osType, String proxyTransporterVid) {
        this.powerState = powerState;
        this.hostLid = hostLid;
        this.socketCount = socketCount;
        this.hostVid = hostVid;
        this.hostVersion = hostVersion;
        this.lids = lids;
        this.vmTemplate = vmTemplate;
        this.windowsPlatform = windowsPlatform;
        this.notSupportedReason = notSupportedReason;
        this.warningReason = warningReason;
        this.replicationState = replicationState;
        this.isReplicatedFromBackupObject = isReplicatedFromBackupObject;
        this.osType = osType;
        this.proxyTransporterVid = proxyTransporterVid;
    }

    /**
     * Creates the list on first use, so ftVmVids stays null until an id is added. Duplicates and
     * null are appended just as given.
     */
    public VirtualMachineNodeDto addFtVmVid(String ftVmVid) {
        if (ftVmVids == null) {
            ftVmVids = new ArrayList<>();
        }
        ftVmVids.add(ftVmVid);
        return this;
    }
}
