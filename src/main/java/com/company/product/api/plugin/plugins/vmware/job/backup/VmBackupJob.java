/*
 * Same shape as the vCloud backup contract, but the source host is a VmwareHypervisorHostInfo and
 * the mapping is this package's VmBackupMappingInfo. VmBackupJobImpl here supplies every method.
 */
package com.company.product.api.plugin.plugins.vmware.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

/**
 * Backs up a VMware VM into a backup repository: a new savepoint of the target backup object, or a
 * new backup object.
 */
public interface VmBackupJob extends StatefulJob, BackupEncryptionJob {

    VmwareHypervisorHostInfo getSourceHostInfo();

    TransporterHostInfo getSourceTransporter();

    JobObjectInfo getSourceVm();

    byte[] getSourceVmMetadata();

    JobObjectInfo getTargetBackupObject();

    PluginBackupRepository getTargetBackupRepository();

    /**
     * Backed by a field named transporterMode in the implementation, so the name does not match a
     * generated getter and is written out by hand.
     */
    JobConstants.TRANSPORT_MODE getTransportMode();

    VmBackupMappingInfo getVmMappingInfo();

    /**
     * Met by Lombok's getter for a boolean field named fullBackup.
     */
    boolean isFullBackup();
}
