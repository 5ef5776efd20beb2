/*
 * Holds the target configuration location and the disk and adapter maps for one recovery, fixed at
 * construction since only getters and toString are generated; the maps are stored as passed, not
 * copied.
 */
package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Where a Hyper-V VM recovered from a backup goes: the location of its configuration, and the
 * target of each disk and network adapter.
 */
@Getter
@ToString
public class BackupRecoveryMappingInfo {

    private String datastoreUuid;
    private Map<String, String> vdiskMapping;
    private Map<String, String> vnicMapping;

    public BackupRecoveryMappingInfo(String datastoreUuid, Map<String, String> vdiskMapping,
                                     Map<String, String> vnicMapping) {
        this.datastoreUuid = datastoreUuid;
        this.vdiskMapping = vdiskMapping;
        this.vnicMapping = vnicMapping;
    }
}
