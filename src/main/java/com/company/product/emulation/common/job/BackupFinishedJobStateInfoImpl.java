/*
 * Gives the job framework a fixed final report of an emulated backup through
 * VmBackupFinishedJobStateInfo. The two constructors build exactly two shapes: a state alone with
 * everything else empty, or a full result whose state is always SUCCEEDED. getSavepointUuid adds
 * the savepoint identifiers on top of the interface.
 */
package com.company.product.emulation.common.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

/**
 * The last report of an emulated backup of a source that is not a VM of a hypervisor emulator (an
 * EC2 instance, a physical machine, a Microsoft 365 item, a file share). A finished run carries the
 * backup object with the savepoint it made and the bytes it copied; a stopped run carries only its
 * state. Every field is set only by a constructor.
 */
public class BackupFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {

    private final AbstractPluginBackupObject backupObject;
    private final long total;
    private final long totalUncompressed;
    private final String[] savepointUuid;
    private final Job.JobState state;

    /**
     * A run that ended without a savepoint, such as a stopped one.
     */
    public BackupFinishedJobStateInfoImpl(Job.JobState state) {
        // The empty form: no backup object, zero counts and a null savepoint array. Callers of
        // getSavepointUuid must allow for null.
        this.backupObject = null;
        this.total = 0L;
        this.totalUncompressed = 0L;
        this.savepointUuid = null;
        this.state = state;
    }

    /**
     * A run that succeeded with the given backup object.
     */
    public BackupFinishedJobStateInfoImpl(AbstractPluginBackupObject backupObject, long total, long totalUncompressed, String[] savepointUuid) {
        this.backupObject = backupObject;
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.savepointUuid = savepointUuid;
        // The full form always reports success. A run that ends any other way must use the
        // state-only constructor, which carries no data.
        this.state = Job.JobState.SUCCEEDED;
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

    /**
     * Not part of the interface, so only callers that hold this class can read it. It returns the
     * array passed to the constructor, not a copy.
     */
    public String[] getSavepointUuid() {
        return savepointUuid;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }
}
