/*
 * Holds the immutable final report of an emulated vCloud recovery from a backup. Two public
 * constructors cover the two ways a run ends, one with a failure message and no VM, one with the
 * recovered VM. Both funnel into a private constructor that sets all six fields. The VM is reduced
 * to its managed object id and name at construction, so the report keeps no live vSphere object.
 */
package com.company.product.emulation.plugin.vcloud.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.vmware.vim25.mo.VirtualMachine;

/**
 * The last report of an emulated vCloud recovery from a backup: its state, the bytes it copied
 * and the VM it recovered, if any. Every field is set only by a constructor.
 */
public class VcloudBackupRecoveryFinishedJobStateInfoImpl implements BackupRecoveryFinishedJobStateInfo {

    private final long total;
    private final long totalUncompressed;
    private final Job.JobState state;
    /**
     * Empty, not null, when the VM constructor was used.
     */
    private final String stateMessage;
    /**
     * Managed object reference value of the recovered VM; null when no VM was passed.
     */
    private final String recoveredVmIdentifier;
    private final String recoveredVmName;

    /**
     * A run that ended without a VM, with the reason in the message.
     */
    public VcloudBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String stateMessage) {
        // Both VM fields stay null here, so getRecoveredVmIdentifier returns null for a run that
        // recovered nothing.
        this(total, totalUncompressed, state, stateMessage, null, null);
    }

    /**
     * A run that ended with the given VM, or with none when it is null.
     */
    public VcloudBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, VirtualMachine recoveredVm) {
        // A null VM gives a null id and name but still an empty message. Otherwise, for a VM whose
        // reference value is vm-42, the identifier becomes vm-42 and the name is read once, here,
        // so the getters return stored values only.
        this(total, totalUncompressed, state, "",
                recoveredVm == null ? null : recoveredVm.getMOR().getVal(),
                recoveredVm == null ? null : recoveredVm.getName());
    }

    private VcloudBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String stateMessage,
                                                  String recoveredVmIdentifier, String recoveredVmName) {
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.state = state;
        this.stateMessage = stateMessage;
        this.recoveredVmIdentifier = recoveredVmIdentifier;
        this.recoveredVmName = recoveredVmName;
    }

    @Override
    public long getTotalCopied() {
        return total;
    }

    @Override
    public long getTotalCopiedUncompressed() {
        return totalUncompressed;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }

    public String getStateMessage() {
        return stateMessage;
    }

    @Override
    public String getRecoveredVmIdentifier() {
        return recoveredVmIdentifier;
    }

    public String getRecoveredVmName() {
        return recoveredVmName;
    }
}
