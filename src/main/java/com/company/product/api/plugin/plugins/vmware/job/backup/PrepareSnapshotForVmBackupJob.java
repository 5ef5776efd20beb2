/*
 * Mutable bean for the VMware step run ahead of a storage snapshot, with Lombok getters and
 * chained setters. It implements only StatefulJob, not BackupEncryptionJob. It carries no
 * transporter, target backup object or transport mode. It does hold the source, mapping, app-aware
 * and change-tracking settings that VmBackupJobImpl also has.
 */
package com.company.product.api.plugin.plugins.vmware.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Takes the VM snapshot that a following storage snapshot and backup of a VMware VM rely on,
 * before the storage snapshot is made.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PrepareSnapshotForVmBackupJob implements StatefulJob {

    private String uuid;
    private String name;
    private VmwareHypervisorHostInfo sourceHostInfo;
    private PluginBackupRepository targetBackupRepository;
    private JobObjectInfo sourceVm;
    /**
     * A Boolean, so null means not set.
     */
    private Boolean template;
    /**
     * This is the VMware package's own VmBackupMappingInfo, not the vCloud class of the same name.
     */
    private VmBackupMappingInfo vmMappingInfo;
    private boolean useAppAwareProcessing;
    private boolean ignoreAppAwareProcessingFailure;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
    private boolean resetCbt;
    private String formattedJobStartDate;
    private String timestampFormat;
    private byte[] customState;

    /**
     * Prints only uuid and name, leaving out the host, repository, mapping and custom state.
     */
    @Override
    public String toString() {
        return "PrepareSnapshotForVmBackupJob[uuid=" + uuid + ", name=" + name + "]";
    }
}
