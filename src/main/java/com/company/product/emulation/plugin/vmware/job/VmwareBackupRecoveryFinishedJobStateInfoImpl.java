/*
 * Holds the immutable final report of an emulated VMware recovery from a backup, and also serves
 * as the report of a recovery from tape, since it implements both interfaces. Two public
 * constructors cover a run that ended with a message and no VM, and a run that ended with the VM
 * it recovered. Both delegate to a private constructor that assigns every field. The VM is reduced
 * at construction to its managed object id and name, so no live vSphere object is held.
 */
package com.company.product.emulation.plugin.vmware.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryFinishedJobStateInfo;
import com.vmware.vim25.mo.VirtualMachine;

/**
 * The last report of an emulated VMware recovery from a backup: its state, the bytes it copied
 * and the VM it recovered, if any. The same report ends a
 * recovery from a backup on tape. Every field is set only by a constructor.
 */
public class VmwareBackupRecoveryFinishedJobStateInfoImpl implements BackupRecoveryFinishedJobStateInfo, TapeBackupRecoveryFinishedJobStateInfo {

    private final long total;
    private final long totalUncompressed;
    private final Job.JobState state;
    /**
     * Empty, not null, when the VM constructor was used.
     */
    private final String stateMessage;
    /**
     * Managed object reference value of the recovered VM; null when none was passed.
     */
    private final String recoveredVmIdentifier;
    private final String recoveredVmName;

    /**
     * A run that ended without a VM, with the reason in the message.
     */
    public VmwareBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String stateMessage) {
        // Both VM fields are set to null, so this run reports no identifier and no name.
        this(total, totalUncompressed, state, stateMessage, null, null);
    }

    /**
     * A run that ended with the given VM, or with none when it is null.
     */
    public VmwareBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, VirtualMachine recoveredVm) {
        // A null VM gives a null id and name but still an empty message. Otherwise, for a VM whose
        // reference value is vm-17, the identifier is vm-17 and the name is read once, here, so
        // the getters only return stored values.
        this(total, totalUncompressed, state, "",
                recoveredVm == null ? null : recoveredVm.getMOR().getVal(),
                recoveredVm == null ? null : recoveredVm.getName());
    }

    private VmwareBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String stateMessage,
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
