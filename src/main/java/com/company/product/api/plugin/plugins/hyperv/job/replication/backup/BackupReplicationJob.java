/*
 * Read-only view of a job that creates or updates a Hyper-V replica from a backup. It names the
 * backup repository to read, the target host, the replica VM and its name, and the disk and
 * network mapping. The mapping type is shared with backup recovery. Encryption details come from
 * BackupEncryptionJob and state handling from StatefulJob.
 */
package com.company.product.api.plugin.plugins.hyperv.job.replication.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryMappingInfo;

/**
 * Replicates a Hyper-V VM from its backup: the replica VM on the target host is made or updated
 * from a savepoint of the backup.
 */
public interface BackupReplicationJob extends StatefulJob, BackupEncryptionJob {

    String getInitialAnnotation();

    PluginBackupRepository getSourceBackupRepository();

    TargetHostInfo getTargetHostInfo();

    JobObjectInfo getTargetVm();

    String getTargetVmName();

    BackupRecoveryMappingInfo getMappingInfo();
}
