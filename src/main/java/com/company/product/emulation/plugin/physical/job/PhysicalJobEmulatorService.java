/*
 * Runs physical machine plugin jobs by dispatching on the kind of job in the request. Copies go to
 * the base class's copy routine. Machine backups turn the job's disk mapping into a savepoint and
 * a template backup object, which the base class's repository backup then stores and reports. No
 * state is kept here beyond what the base class holds.
 */
package com.company.product.emulation.plugin.physical.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginSavepoint;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Emulator service for physical machine plugin jobs: image backups into emulated repositories, and
 * backup copies. The savepoint of a backup holds the disks the job maps.
 */
public class PhysicalJobEmulatorService extends AbstractJobEmulatorService {

    public PhysicalJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        super(ls, pms, locs);
    }

    /**
     * Any other job type throws FeatureNotSupportedException rather than returning a failed
     * result.
     */
    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        // The copy test comes first, so a job that matched both types would run as a copy.
        if (request.getJob() instanceof BackupCopyJob) {
            return doBackupCopy((BackupCopyJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(),
                    request.getJobStopListener(), request.getJobEventListener());
        } else if (request.getJob() instanceof PhysicalBackupJob) {
            // The whole request is passed on because the repository backup reads its stop and
            // custom state listeners itself.
            return doBackup((PhysicalBackupJob) request.getJob(), request);
        }
        throw new FeatureNotSupportedException();
    }

    /**
     * Builds only the savepoint and the fallback object. The base class sets UUIDs, creation time,
     * type and size, and picks and stores the target object. No NICs are recorded.
     */
    private ExtendedCallResult doBackup(PhysicalBackupJob job, ExecuteJobRequest request) {
        log.info("Emulator: starting backup of machine " + job.getSourcePm());
        PhysicalPluginSavepoint sp = new PhysicalPluginSavepoint();
        sp.setName(job.getSourcePm().getName())
                .setVirtualDisks(mappedDisks(job.getDiskMapping()))
                .setVirtualNics(new ArrayList<>())
                .setSourceItemMetadata(job.getSourcePmMetadata());
        // Used only when the repository holds no object with the job's target identifier. Its list
        // must be modifiable because the base class clears and fills it.
        AbstractPluginBackupObject bo = new PhysicalPluginBackupObject().setSavepoints(new ArrayList<>())
                .setName(job.getSourcePm().getName())
                .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        return doRepositoryBackup(request, job.getTargetBackupRepository(), job.getTargetBackupObject(), job.getCustomTargetBackupUuid(),
                job.isFullBackup(), bo, sp);
    }

    /**
     * Keeps keys mapped to TRUE, each as both identifier and name: {a=true, b=false, c=null} gives
     * disk a only. A null mapping gives an empty list, so the backup still succeeds with no disks.
     */
    private List<PboDisk> mappedDisks(Map<String, Boolean> diskMapping) {
        List<PboDisk> disks = new ArrayList<>();
        if (diskMapping != null) {
            for (Map.Entry<String, Boolean> disk : diskMapping.entrySet()) {
                // A null value counts as not selected, without unboxing.
                if (Boolean.TRUE.equals(disk.getValue())) {
                    disks.add(new PboDisk().setIdentifier(disk.getKey()).setName(disk.getKey()));
                }
            }
        }
        return disks;
    }
}
