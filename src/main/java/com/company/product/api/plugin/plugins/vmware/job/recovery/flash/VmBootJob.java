/*
 * Declares what the plugin reads for a boot, verification or destroy run: the backup object by
 * identifier only, the repository it lives in, the target host, and the VM's name, placement and
 * target VM.
 */
package com.company.product.api.plugin.plugins.vmware.job.recovery.flash;

import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;

/**
 * Runs a VMware VM directly from a savepoint of a backup (flash boot or VM verification), or
 * destroys such a VM.
 */
public interface VmBootJob extends StatefulJob, BackupEncryptionJob {

    /**
     * Returns a plain String identifier, unlike the JobObjectInfo that the recovery jobs return.
     */
    String getBackupObject();

    PluginBackupRepository getSourceBackupRepository();

    TargetHostInfo getTargetHostInfo();

    JobObjectInfo getTargetVm();

    String getTargetVmName();

    BackupRecoveryMappingInfo getMappingInfo();

    boolean isDestroy();
}
