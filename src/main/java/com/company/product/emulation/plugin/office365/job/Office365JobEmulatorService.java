/*
 * Runs emulated jobs by their type. Backup copies go to the copy routine of the base class.
 * Office365BackupJob runs are turned into a savepoint and a fresh backup object, which the base
 * class writes into the job's target repository. Unlike the other emulators, the backup object's
 * source type depends on the job: toSourceType maps the job's integer type to one of the
 * SOURCE_TYPE values.
 */
package com.company.product.emulation.plugin.office365.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJob;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginSavepoint;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.util.ArrayList;

/**
 * Emulator service for Microsoft 365 plugin jobs: backups of mailboxes, OneDrives, SharePoint
 * sites and teams into emulated repositories, and backup copies.
 */
public class Office365JobEmulatorService extends AbstractJobEmulatorService {

    public Office365JobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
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
        } else if (request.getJob() instanceof Office365BackupJob) {
            return doBackup((Office365BackupJob) request.getJob(), request);
        }
        throw new FeatureNotSupportedException();
    }

    private ExtendedCallResult doBackup(Office365BackupJob job, ExecuteJobRequest request) {
        // The job's type is logged as its raw integer, before it is mapped to a source type.
        log.info("Emulator: starting backup of " + job.getSourceItem() + " of type " + job.getType());
        // The savepoint remembers the source item's identifier as its original id, while its name
        // comes from the item's name.
        Office365PluginSavepoint sp = new Office365PluginSavepoint().setOriginalId(job.getSourceItem().getIdentifier());
        sp.setName(job.getSourceItem().getName())
                .setSourceItemMetadata(job.getSourceVmMetadata());
        // The savepoint list starts empty, and the backup object shares the source item's name
        // with the savepoint.
        AbstractPluginBackupObject bo = new Office365PluginBackupObject().setSavepoints(new ArrayList<>())
                .setName(job.getSourceItem().getName())
                .setSourceType(toSourceType(job.getType()));
        // The savepoint and the backup object go to the base class together with the target
        // repository, the target object, the custom UUID and the full-backup flag, all taken from
        // the job.
        return doRepositoryBackup(request, job.getTargetBackupRepository(), job.getTargetBackupObject(), job.getCustomTargetBackupUuid(),
                job.isFullBackup(), bo, sp);
    }

    /**
     * The kind of backup for the type of item the job backs up, by the entry type ids of the
     * plugin protocol: 1 user, 2 group and 3 other mailboxes, 4 OneDrive, 5 personal, 6 other and 7
     * group SharePoint sites, 8 teams.
     */
    private AbstractPluginBackupObject.SOURCE_TYPE toSourceType(Integer type) {
        // This check must come before the switch, because switching on a null Integer unboxes it
        // and throws a NullPointerException.
        if (type == null) {
            return AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK;
        }
        // Each id maps to exactly one source type; for example, a job of type 4 gives ONE_DRIVE
        // and one of type 8 gives O365_TEAMS.
        switch (type) {
            case 1:
                return AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_USER;
            case 2:
                return AbstractPluginBackupObject.SOURCE_TYPE.O365_GROUP;
            case 3:
                return AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_OTHER;
            case 4:
                return AbstractPluginBackupObject.SOURCE_TYPE.ONE_DRIVE;
            case 5:
                return AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT_PERSONAL;
            case 6:
                return AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT;
            case 7:
                return AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT_GROUP;
            case 8:
                return AbstractPluginBackupObject.SOURCE_TYPE.O365_TEAMS;
            // Ids outside 1 to 8, such as 0 or 9, fall back to OUTLOOK, the same result as a null
            // type.
            default:
                return AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK;
        }
    }
}
