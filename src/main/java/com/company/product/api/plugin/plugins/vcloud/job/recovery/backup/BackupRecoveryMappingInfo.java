/*
 * Carries where a recovered vCloud VM goes, set once in the constructor. There are no setters, but
 * the fields are not final and the two maps are kept by reference, so later changes to the
 * caller's maps show through.
 */
package com.company.product.api.plugin.plugins.vcloud.job.recovery.backup;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Where a VM recovered from a backup goes: the datastore of its configuration, its VM folder, and
 * the target of each disk and network adapter.
 */
@Getter
@ToString
public class BackupRecoveryMappingInfo {

    private String datastoreUuid;
    private String folderMorId;
    /**
     * vdiskMapping and vnicMapping map a source key to a target as plain strings, with no format
     * enforced here.
     */
    private Map<String, String> vdiskMapping;
    private Map<String, String> vnicMapping;

    public BackupRecoveryMappingInfo(String datastoreUuid, String folderMorId,
                                     Map<String, String> vdiskMapping, Map<String, String> vnicMapping) {
        this.datastoreUuid = datastoreUuid;
        this.folderMorId = folderMorId;
        this.vdiskMapping = vdiskMapping;
        this.vnicMapping = vnicMapping;
    }
}
