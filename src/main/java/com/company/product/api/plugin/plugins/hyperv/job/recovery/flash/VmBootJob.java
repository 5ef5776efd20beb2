/*
 * Declares what a Hyper-V flash boot job exposes beyond a stateful, encryption-aware job. That is
 * the annotation, the backup object's uuid, the source repository, the target host, the target VM
 * and its name, and the power-on and destroy flags.
 */
package com.company.product.api.plugin.plugins.hyperv.job.recovery.flash;

import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.FlashBootMappingInfo;

/**
 * Runs a Hyper-V VM directly from a savepoint of a backup (flash boot or VM verification), or
 * destroys such a VM.
 */
public interface VmBootJob extends StatefulJob, BackupEncryptionJob {

    String getInitialAnnotation();

    /**
     * Returns a uuid string, not a JobObjectInfo as the other Hyper-V jobs do.
     */
    String getBackupObject();

    PluginBackupRepository getSourceBackupRepository();

    TargetHostInfo getTargetHostInfo();

    JobObjectInfo getTargetVm();

    String getTargetVmName();

    boolean isPowerVmOn();

    boolean isDestroy();
}
