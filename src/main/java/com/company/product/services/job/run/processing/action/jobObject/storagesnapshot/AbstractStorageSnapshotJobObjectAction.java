/*
 * A shared base for backup-only job object actions on storage snapshots, giving them the supported
 * job types and one reading of the snapshot mode option.
 */
package com.company.product.services.job.run.processing.action.jobObject.storagesnapshot;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

/**
 * Base for the job object actions of a backup from a storage snapshot, which work on one VM of
 * the run's storage snapshot (see getStorageSnapshotVmInfo).
 */
public abstract class AbstractStorageSnapshotJobObjectAction extends AbstractJobObjectAction implements SupportsMainJoRun {

    /**
     * The job types subclasses can check against: backup jobs only.
     */
    protected static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * True when the job options require the storage snapshot: a VM that cannot use it fails.
     */
    protected boolean isFailedActionWhenCanNotUseStorageSnapshot(JobOptions jobOptions) {
        // The enum is compared with == with the constant first, so any mode other than
        // FAIL_ON_ERRORS, or no mode at all, gives false; jobOptions itself must not be null.
        return JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.FAIL_ON_ERRORS == jobOptions.getBackupFromStorageSnapshotMode();
    }
}
