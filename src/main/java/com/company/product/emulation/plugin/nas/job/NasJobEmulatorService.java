/*
 * Runs emulated jobs by their type. Backup copies go to the copy routine of the base class.
 * NasBackupJob runs are turned into a named savepoint and a fresh backup object, which the base
 * class writes into the job's target repository. No share is read, so the savepoint has no disks
 * set.
 */
package com.company.product.emulation.plugin.nas.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.nas.job.backup.NasBackupJob;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.api.plugin.plugins.nas.model.NasPluginSavepoint;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.util.ArrayList;

/**
 * Emulator service for file share plugin jobs: backups of share folders into emulated
 * repositories, and backup copies.
 */
public class NasJobEmulatorService extends AbstractJobEmulatorService {

    public NasJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        super(ls, pms, locs);
    }

    /**
     * Any other job type throws FeatureNotSupportedException rather than returning a failed
     * result.
     */
    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        // The copy check runs first, so a job matching both types is treated as a copy.
        if (request.getJob() instanceof BackupCopyJob) {
            return doBackupCopy((BackupCopyJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(),
                    request.getJobStopListener(), request.getJobEventListener());
        } else if (request.getJob() instanceof NasBackupJob) {
            return doBackup((NasBackupJob) request.getJob(), request);
        }
        throw new FeatureNotSupportedException();
    }

    private ExtendedCallResult doBackup(NasBackupJob job, ExecuteJobRequest request) {
        // getFileShareHostInfo is dereferenced without a null check; its path serves as both the
        // log text and the fallback name.
        String share = job.getFileShareHostInfo().getPath();
        // The source folders appear only in this log line and are never stored in the savepoint.
        log.info("Emulator: starting backup of share " + share + ", folders " + job.getSourceFolders());
        NasPluginSavepoint sp = new NasPluginSavepoint();
        // The host info's name wins when it is set; otherwise the path is used, so a share with no
        // name at /exports/data gets a savepoint named /exports/data.
        sp.setName(job.getFileShareHostInfo().getName() != null ? job.getFileShareHostInfo().getName() : share)
                .setSourceItemMetadata(job.getSourceFileShareMetadata());
        // The backup object takes the name the savepoint resolved, so the two always agree; its
        // source type is VM_BACKUP, the same one the EC2 emulator uses.
        AbstractPluginBackupObject bo = new NasPluginBackupObject().setSavepoints(new ArrayList<>())
                .setName(sp.getName())
                .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        // The savepoint and the backup object go to the base class together with the target
        // repository, the target object, the custom UUID and the full-backup flag, all taken from
        // the job.
        return doRepositoryBackup(request, job.getTargetBackupRepository(), job.getTargetBackupObject(), job.getCustomTargetBackupUuid(),
                job.isFullBackup(), bo, sp);
    }
}
