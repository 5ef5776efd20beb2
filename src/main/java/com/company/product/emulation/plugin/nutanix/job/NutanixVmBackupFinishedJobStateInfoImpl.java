/*
 * Carries the outcome of a finished VM backup back to the program. Both public constructors end in
 * the private one. The state-only form stores a null backup object, zero byte counts and null
 * UUIDs. The success form fixes the state to SUCCEEDED. The getters return exactly what was
 * stored.
 */
package com.company.product.emulation.plugin.nutanix.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;

/**
 * The last report of an emulated Nutanix VM backup. A finished run carries the backup object with
 * the savepoint it made and the bytes it copied; a stopped run carries only its state. Every field
 * is set only by a constructor.
 */
public class NutanixVmBackupFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {

    private final NutanixPluginBackupObject backupObject;
    private final long total;
    private final long totalUncompressed;
    /**
     * The array is stored and returned without being copied, so the caller and this object share
     * the same array.
     */
    private final String[] savepointUuid;
    private final Job.JobState state;

    /**
     * A run that ended without a savepoint, such as a stopped one.
     */
    public NutanixVmBackupFinishedJobStateInfoImpl(Job.JobState state) {
        // Readers must expect a null backup object and null UUIDs from this form, with both totals
        // at 0.
        this(null, 0L, 0L, null, state);
    }

    /**
     * A run that succeeded with the given backup object.
     */
    public NutanixVmBackupFinishedJobStateInfoImpl(NutanixPluginBackupObject backupObject, long total, long totalUncompressed, String[] savepointUuid) {
        // A backup object can only be paired with SUCCEEDED, because the state is fixed here and
        // the constructor that takes any state is private.
        this(backupObject, total, totalUncompressed, savepointUuid, Job.JobState.SUCCEEDED);
    }

    private NutanixVmBackupFinishedJobStateInfoImpl(NutanixPluginBackupObject backupObject, long total, long totalUncompressed, String[] savepointUuid,
                                             Job.JobState state) {
        this.backupObject = backupObject;
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.savepointUuid = savepointUuid;
        this.state = state;
    }

    @Override
    public AbstractPluginBackupObject getBackupObject() {
        // The object is returned under its base type; it is null when the state-only constructor
        // was used.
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
        return savepointUuid;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }
}
