/*
 * Holds the immutable final report of an emulated vCloud VM backup. The one-argument constructor
 * builds a report for a run that made nothing, with zero byte counts and a null object and
 * savepoint list. The four-argument one builds a successful report and fixes the state to
 * SUCCEEDED. Both go through a private constructor that assigns every field.
 */
package com.company.product.emulation.plugin.vcloud.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;

/**
 * The last report of an emulated vCloud VM backup. A finished run carries the backup object with
 * the savepoint it made and the bytes it copied; a stopped run carries only its state. Every field
 * is set only by a constructor.
 */
public class VcloudVmBackupFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {

    private final VcloudPluginBackupObject backupObject;
    private final long total;
    private final long totalUncompressed;
    /**
     * Savepoint UUIDs made by the run; null for a run without a savepoint.
     */
    private final String[] savepointUuid;
    private final Job.JobState state;

    /**
     * A run that ended without a savepoint, such as a stopped one.
     */
    public VcloudVmBackupFinishedJobStateInfoImpl(Job.JobState state) {
        // Byte counts are 0 and the backup object and savepoints are null, whatever state is
        // passed, even SUCCEEDED.
        this(null, 0L, 0L, null, state);
    }

    /**
     * A run that succeeded with the given backup object.
     */
    public VcloudVmBackupFinishedJobStateInfoImpl(VcloudPluginBackupObject backupObject, long total, long totalUncompressed, String[] savepointUuid) {
        // The state is always SUCCEEDED here, so a run that copied bytes but failed cannot be
        // built through this constructor.
        this(backupObject, total, totalUncompressed, savepointUuid, Job.JobState.SUCCEEDED);
    }

    private VcloudVmBackupFinishedJobStateInfoImpl(VcloudPluginBackupObject backupObject, long total, long totalUncompressed, String[] savepointUuid,
                                             Job.JobState state) {
        this.backupObject = backupObject;
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.savepointUuid = savepointUuid;
        this.state = state;
    }

    @Override
    public AbstractPluginBackupObject getBackupObject() {
        return backupObject;
    }

    @Override
    public long getTotalCopied() {
        return total;
    }

    @Override
    public long getTotalCopiedUncompressed() {
        return totalUncompressed;
    }

    public String[] getSavepointUuid() {
        // Returns the very array given to the constructor, so a caller writing into it changes
        // what this report holds.
        return savepointUuid;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }
}
