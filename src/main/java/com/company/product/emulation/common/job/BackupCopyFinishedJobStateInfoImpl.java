/*
 * Gives the job framework a fixed final report of an emulated backup copy through
 * BackupCopyFinishedJobStateInfo. The one-argument constructor builds the empty form for a run
 * with no result, and the full constructor carries the target object, the byte counts, the state
 * and whether the savepoint is incomplete. Nothing changes after construction.
 */
package com.company.product.emulation.common.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

/**
 * The last report of an emulated backup copy: the target backup object holding the copied
 * savepoint, or none when the run ended without one, and the bytes it copied. Every field is set
 * only by a constructor.
 */
public class BackupCopyFinishedJobStateInfoImpl implements BackupCopyFinishedJobStateInfo {

    private final AbstractPluginBackupObject backupObject;
    private final long total;
    private final long totalUncompressed;
    private final Job.JobState state;
    private final boolean incompleteSavepoint;

    /**
     * A run that ended without a savepoint, such as a stopped one.
     */
    public BackupCopyFinishedJobStateInfoImpl(Job.JobState state) {
        // The empty form: no backup object, both counts zero, and the savepoint not marked
        // incomplete.
        this(null, 0L, 0L, state, false);
    }

    /**
     * The caller chooses the state here, so a report can carry a backup object with any state,
     * including one that is not a success.
     */
    public BackupCopyFinishedJobStateInfoImpl(AbstractPluginBackupObject backupObject, long total, long totalUncompressed,
                                              Job.JobState state, boolean incompleteSavepoint) {
        this.backupObject = backupObject;
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.state = state;
        this.incompleteSavepoint = incompleteSavepoint;
    }

    @Override
    public AbstractPluginBackupObject getBackupObject() {
        return backupObject;
    }

    @Override
    public long getTotalCopied() {
        // Reads the total field set by the constructor; it is 0 in the empty form.
        return total;
    }

    @Override
    public long getTotalCopiedUncompressed() {
        return totalUncompressed;
    }

    @Override
    public boolean isIncompleteSavepoint() {
        // Always false in the empty form.
        return incompleteSavepoint;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }
}
