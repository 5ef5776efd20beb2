/*
 * Bundles placement values that are set once through the constructor; Lombok adds only getters and
 * toString, so there are no setters.
 */
package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Where a VMware VM recovered from a backup of a physical machine goes: the datastore of its
 * configuration, its VM folder, each disk, and the network of each adapter.
 */
@Getter
@ToString
public class BackupRecoveryMappingInfo {

    private String datastoreUuid;
    private String folderMorId;
    /**
     * The constructor keeps the list and map references as given, with no copy and no null check,
     * so a caller's later changes show through the getters.
     */
    private List<DiskMappingInfo> diskMappings;
    /**
     * Keys and values are both Strings; an adapter missing from the map gives null from get.
     */
    private Map<String, String> vnicMapping;

    public BackupRecoveryMappingInfo(String datastoreUuid, String folderMorId,
                                     List<DiskMappingInfo> diskMappings, Map<String, String> vnicMapping) {
        this.datastoreUuid = datastoreUuid;
        this.folderMorId = folderMorId;
        this.diskMappings = diskMappings;
        this.vnicMapping = vnicMapping;
    }
}
