/*
 * Gives the job framework one progress report of a running emulated job through
 * UnfinishedJobStateInfo and DataTransferInfo. Every value is fixed at construction, so each
 * progress update needs a new instance. getStateMessage is extra to both interfaces.
 */
package com.company.product.emulation.common.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;

/**
 * A progress report of a running emulated job: the bytes copied so far, sent and before
 * compression, the progress in hundredths of a percent and the state. Every field is set only by
 * the constructor.
 */
public class UnfinishedJobStateInfoImpl implements UnfinishedJobStateInfo, DataTransferInfo {

    private final long total;
    private final long totalUncompressed;
    private final int progress;
    private final Job.JobState state;
    private final String stateMessage;

    public UnfinishedJobStateInfoImpl(long total, long totalUncompressed, int progress, Job.JobState state, String stateMessage) {
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.progress = progress;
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
    public Integer getProgress() {
        // Boxes the int field, so this never returns null.
        return progress;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }

    /**
     * Not part of either interface, and left out of toString.
     */
    public String getStateMessage() {
        return stateMessage;
    }

    @Override
    public String toString() {
        // Prints the state, progress and both byte counts, but not the state message.
        return "UnfinishedJobStateInfo{" + state + ", progress=" + progress + ", total=" + total
                + ", totalUncompressed=" + totalUncompressed + '}';
    }
}
