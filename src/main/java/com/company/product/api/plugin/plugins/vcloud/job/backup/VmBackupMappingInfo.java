/*
 * Wraps the per-disk selection map of a vCloud backup job. The map is kept by reference, with no
 * copy and no null check, and the class has no setter.
 */
package com.company.product.api.plugin.plugins.vcloud.job.backup;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Which disks of the source VM a backup takes: each disk key maps to true when the disk is backed
 * up.
 */
@Getter
@ToString
public class VmBackupMappingInfo {

    private Map<String, Boolean> vdiskMapping;

    public VmBackupMappingInfo(Map<String, Boolean> vdiskMapping) {
        this.vdiskMapping = vdiskMapping;
    }
}
