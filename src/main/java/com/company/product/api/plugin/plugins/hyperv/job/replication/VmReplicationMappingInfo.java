/*
 * Value holder filled by one constructor call. With only getters and toString, its fields cannot
 * be replaced after construction, though both maps are kept as passed.
 */
package com.company.product.api.plugin.plugins.hyperv.job.replication;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Where a Hyper-V replica goes: the location of its configuration, the target of each disk and
 * network adapter, and whether its disks are made thin.
 */
@Getter
@ToString
public class VmReplicationMappingInfo {

    private String datastoreUuid;
    /**
     * This is the map that VmReplicationJobImpl.getVdiskMapping returns.
     */
    private Map<String, String> vdiskMapping;
    private Map<String, String> vnicMapping;
    private boolean convertToThinDisk;

    public VmReplicationMappingInfo(String datastoreUuid, Map<String, String> vdiskMapping,
                                    Map<String, String> vnicMapping, boolean convertToThinDisk) {
        this.datastoreUuid = datastoreUuid;
        this.vdiskMapping = vdiskMapping;
        this.vnicMapping = vnicMapping;
        this.convertToThinDisk = convertToThinDisk;
    }
}
