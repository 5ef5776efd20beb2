/*
 * Declares what the plugin reads for a backup recovery: the source backup object and its storage,
 * the target host, a target VM or VM name, and the placement mapping.
 */
package com.company.product.api.plugin.plugins.vmware.job.recovery.backup;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;

/**
 * Recovers a VMware VM from a savepoint of a backup, onto the target host, into a new VM or over
 * an existing one.
 */
public interface BackupRecoveryJob extends StatefulJob, BackupEncryptionJob {

    JobObjectInfo getSourceBackupObject();

    /**
     * The return type is PluginBackupDataStorage, so an implementation may return a
     * PluginBackupRepository or another data storage, as the tape job does.
     */
    PluginBackupDataStorage getSourceBackupRepository();

    TargetHostInfo getTargetHostInfo();

    JobObjectInfo getTargetVm();

    String getTargetVmName();

    BackupRecoveryMappingInfo getMappingInfo();
}
