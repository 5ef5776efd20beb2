/*
 * Keeps the placement of a replica, set once in the constructor and exposed only through getters,
 * with convertToThinDisk read as isConvertToThinDisk. The maps are stored as passed, not copied,
 * so later changes by the caller show through. VmReplicationJobImpl returns vdiskMapping directly
 * from getVdiskMapping.
 */
package com.company.product.api.plugin.plugins.vmware.job.replication;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Where a replica goes: the datastore of its configuration, its VM folder, the target of each disk
 * and network adapter, and whether its disks are made thin.
 */
@Getter
@ToString
public class VmReplicationMappingInfo {

    private String datastoreUuid;
    private String vmFolderMorId;
    private Map<String, String> vdiskMapping;
    private Map<String, String> vnicMapping;
    private boolean convertToThinDisk;

    public VmReplicationMappingInfo(String datastoreUuid, String vmFolderMorId,
                                    Map<String, String> vdiskMapping, Map<String, String> vnicMapping,
                                    boolean convertToThinDisk) {
        this.datastoreUuid = datastoreUuid;
        this.vmFolderMorId = vmFolderMorId;
        this.vdiskMapping = vdiskMapping;
        this.vnicMapping = vnicMapping;
        this.convertToThinDisk = convertToThinDisk;
    }
}
