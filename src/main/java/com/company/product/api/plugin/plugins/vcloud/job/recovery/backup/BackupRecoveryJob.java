/*
 * Declares what a vCloud recovery run reads: the source backup object and its repository, then the
 * target through TargetHostInfo, the target VM and its name, and the disk and adapter mapping.
 * BackupRecoveryJobImpl supplies each of these through a Lombok getter with the matching name.
 */
package com.company.product.api.plugin.plugins.vcloud.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;

/**
 * Recovers a vCloud VM from a savepoint of a backup, into a new VM or over an existing one.
 */
public interface BackupRecoveryJob extends StatefulJob, BackupEncryptionJob {

    JobObjectInfo getSourceBackupObject();

    PluginBackupRepository getSourceBackupRepository();

    TargetHostInfo getTargetHostInfo();

    JobObjectInfo getTargetVm();

    String getTargetVmName();

    BackupRecoveryMappingInfo getMappingInfo();
}
