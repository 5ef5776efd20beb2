/*
 * Value holder for two maps, one for disks and one for network adapters. Both are set once in the
 * constructor and can then only be read through the getters.
 */
package com.company.product.api.plugin.plugins.nutanix.job.recovery.backup;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Where a VM recovered from a backup goes: the storage container of each disk and the network of
 * each adapter.
 */
@Getter
@ToString
public class BackupRecoveryMappingInfo {

    private Map<String, String> vdiskMapping;
    private Map<String, String> vnicMapping;

    public BackupRecoveryMappingInfo(Map<String, String> vdiskMapping, Map<String, String> vnicMapping) {
        this.vdiskMapping = vdiskMapping;
        this.vnicMapping = vnicMapping;
    }
}
