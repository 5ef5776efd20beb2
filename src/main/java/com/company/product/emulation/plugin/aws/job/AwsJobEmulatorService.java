/*
 * Runs emulated jobs by their type. Backup copies go to the copy routine of the base class.
 * AwsEc2BackupJob runs are turned into a savepoint and a fresh backup object, which the base class
 * writes into the job's target repository. No real instance is touched, and the savepoint's disks
 * come only from the job's volume mapping.
 */
package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.aws.job.backup.AwsEc2BackupJob;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginSavepoint;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Emulator service for Amazon EC2 plugin jobs: backups of instances into emulated repositories and
 * backup copies. The savepoint of a backup holds the instance and the volumes the job maps.
 */
public class AwsJobEmulatorService extends AbstractJobEmulatorService {

    public AwsJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        // The services are passed up unchanged; the log used by doBackup is inherited from the
        // base class.
        super(ls, pms, locs);
    }

    /**
     * Any other job type throws FeatureNotSupportedException rather than returning a failed
     * result.
     */
    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        // The copy check runs first, so a job that is both a BackupCopyJob and an AwsEc2BackupJob
        // is treated as a copy.
        if (request.getJob() instanceof BackupCopyJob) {
            return doBackupCopy((BackupCopyJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(),
                    request.getJobStopListener(), request.getJobEventListener());
        } else if (request.getJob() instanceof AwsEc2BackupJob) {
            // The whole request goes along with the cast job, because doRepositoryBackup takes the
            // request as well as the job's fields.
            return doBackup((AwsEc2BackupJob) request.getJob(), request);
        }
        throw new FeatureNotSupportedException();
    }

    private ExtendedCallResult doBackup(AwsEc2BackupJob job, ExecuteJobRequest request) {
        log.info("Emulator: starting backup of instance " + job.getSourceVm());
        List<PboDisk> disks = new ArrayList<>();
        // A null mapping is not an error: the savepoint simply ends up with no disks.
        if (job.getVolumeMapping() != null) {
            for (Map.Entry<String, Boolean> volume : job.getVolumeMapping().entrySet()) {
                // Only volumes mapped to TRUE become disks, and FALSE or null values are skipped;
                // for example, {a=true, b=false, c=null} gives a single disk, a.
                if (Boolean.TRUE.equals(volume.getValue())) {
                    // The volume key serves as both the identifier and the name of the disk.
                    disks.add(new PboDisk().setIdentifier(volume.getKey()).setName(volume.getKey()));
                }
            }
        }
        AwsPluginSavepoint sp = new AwsPluginSavepoint();
        // The savepoint and the backup object both take the instance's name, and the list of
        // network interfaces is always empty.
        sp.setName(job.getSourceVm().getName())
                .setVirtualDisks(disks)
                .setVirtualNics(new ArrayList<>())
                .setSourceItemMetadata(job.getSourceVmMetadata());
        // The savepoint list starts empty, so the savepoint is not attached here.
        AbstractPluginBackupObject bo = new AwsPluginBackupObject().setSavepoints(new ArrayList<>())
                .setName(job.getSourceVm().getName())
                .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        // The base class gets the new backup object and the savepoint together with the target
        // repository, the target object, the custom UUID and the full-backup flag, all taken
        // straight from the job.
        return doRepositoryBackup(request, job.getTargetBackupRepository(), job.getTargetBackupObject(), job.getCustomTargetBackupUuid(),
                job.isFullBackup(), bo, sp);
    }
}
