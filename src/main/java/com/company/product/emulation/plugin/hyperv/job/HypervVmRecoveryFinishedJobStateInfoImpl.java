/*
 * Carries a finished recovery's state, message and byte totals back to the program as plain
 * values, and each getter returns its field unchanged.
 */
package com.company.product.emulation.plugin.hyperv.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryFinishedJobStateInfo;

/**
 * The last report of an emulated Hyper-V recovery from a replica: its state, a message and the
 * bytes it copied. Every field is set only by the constructor.
 */
public class HypervVmRecoveryFinishedJobStateInfoImpl implements VmRecoveryFinishedJobStateInfo {

    private final long total;
    private final long totalUncompressed;
    private final Job.JobState state;
    private final String stateMessage;

    /**
     * All four values are stored as given, a null message included, and nothing checks the totals.
     */
    public HypervVmRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String stateMessage) {
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.state = state;
        this.stateMessage = stateMessage;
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
}
