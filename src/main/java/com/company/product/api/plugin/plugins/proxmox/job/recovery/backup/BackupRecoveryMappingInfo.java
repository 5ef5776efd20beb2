/*
 * The constructor sets all three references once, the pool id and two maps, and stores the maps
 * without copying. Only getters exist, so the references are fixed while the maps' contents can
 * still change through the caller's references.
 */
package com.company.product.api.plugin.plugins.proxmox.job.recovery.backup;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Where a Proxmox VM recovered from a backup goes: its resource pool, and the target of each disk
 * and network adapter.
 */
@Getter
@ToString
public class BackupRecoveryMappingInfo {

    private String poolId;
    private Map<String, String> vdiskMapping;
    private Map<String, String> vnicMapping;

    public BackupRecoveryMappingInfo(String poolId, Map<String, String> vdiskMapping,
                                     Map<String, String> vnicMapping) {
        this.poolId = poolId;
        this.vdiskMapping = vdiskMapping;
        this.vnicMapping = vnicMapping;
    }
}
