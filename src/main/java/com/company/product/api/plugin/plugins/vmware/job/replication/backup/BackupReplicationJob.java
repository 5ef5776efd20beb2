/*
 * Declares what the plugin reads for a replication from backup: the backup object and repository
 * as source, the target host, the target VM or its name, and the placement mapping. It reuses
 * BackupRecoveryMappingInfo, so a replica from backup is described by the same mapping type as a
 * VM recovered from backup.
 */
package com.company.product.api.plugin.plugins.vmware.job.replication.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;

/**
 * Replicates a VMware VM from its backup: the replica VM on the target host is made or updated
 * from a savepoint of the backup.
 */
public interface BackupReplicationJob extends StatefulJob, BackupEncryptionJob {

    JobObjectInfo getSourceBackupObject();

    PluginBackupRepository getSourceBackupRepository();

    TargetHostInfo getTargetHostInfo();

    JobObjectInfo getTargetVm();

    String getTargetVmName();

    BackupRecoveryMappingInfo getMappingInfo();
}
