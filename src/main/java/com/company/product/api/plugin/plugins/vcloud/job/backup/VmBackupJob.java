/*
 * Declares what a vCloud backup run reads from its job, on top of the shared stateful-job and
 * backup-encryption contracts, and VmBackupJobImpl in this package supplies it. The source side
 * (vCloud host, transporter, VM and that VM's metadata as raw bytes) is read apart from the target
 * side (repository and backup object). The disk mapping decides which of the source VM's disks are
 * copied.
 */
package com.company.product.api.plugin.plugins.vcloud.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

/**
 * Backs up a vCloud VM or vApp into a backup repository: a new savepoint of the target backup
 * object, or a new backup object.
 */
public interface VmBackupJob extends StatefulJob, BackupEncryptionJob {

    VcloudHypervisorHostInfo getSourceHostInfo();

    TransporterHostInfo getSourceTransporter();

    JobObjectInfo getSourceVm();

    byte[] getSourceVmMetadata();

    JobObjectInfo getTargetBackupObject();

    PluginBackupRepository getTargetBackupRepository();

    /**
     * The implementing class keeps this value in a field named transporterMode, so it implements
     * this method by hand instead of through a generated getter.
     */
    JobConstants.TRANSPORT_MODE getTransportMode();

    VmBackupMappingInfo getVmMappingInfo();

    /**
     * A boolean field named fullBackup gets this name from Lombok's getter, which is how
     * VmBackupJobImpl meets it.
     */
    boolean isFullBackup();
}
