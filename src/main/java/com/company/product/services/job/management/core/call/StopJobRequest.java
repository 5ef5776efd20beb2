/*
 * A hand-written mutable request whose chained setters let a stop request be built in one
 * expression. setSourceVids returns void because HasSourceVids declares it that way. All fields
 * start as null. toString prints the arrays' contents through Arrays.toString, so logs show the
 * ids themselves rather than array identities.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.util.Arrays;

/**
 * Stops the runs of jobs, all of their objects or only the given source items (with one job only).
 * Setters return this for chaining; only setSourceVids breaks the chain.
 */
public class StopJobRequest implements HasSourceVids {
    private Long[] jobIds;
    private String[] sourceVids;
    private JobRunTask.STOP_TYPE stopType;
    private JobRunTask.STOP_REASON reason;
    private String reasonDescription;

    public Long[] getJobIds() {
        return jobIds;
    }

    public StopJobRequest setJobIds(Long[] jobIds) {
        this.jobIds = jobIds;
        return this;
    }

    @Override
    public String[] getSourceVids() {
        return sourceVids;
    }

    @Override
    public void setSourceVids(String[] sourceVids) {
        // Stores the array itself, so later changes by the caller show up in the request.
        this.sourceVids = sourceVids;
    }

    public JobRunTask.STOP_TYPE getStopType() {
        return stopType;
    }

    public StopJobRequest setStopType(JobRunTask.STOP_TYPE stopType) {
        this.stopType = stopType;
        return this;
    }

    public JobRunTask.STOP_REASON getReason() {
        return reason;
    }

    public StopJobRequest setReason(JobRunTask.STOP_REASON reason) {
        this.reason = reason;
        return this;
    }

    public String getReasonDescription() {
        return reasonDescription;
    }

    public StopJobRequest setReasonDescription(String reasonDescription) {
        this.reasonDescription = reasonDescription;
        return this;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for an unset array, as in jobIds=null, and [5, 7] for two
        // ids.
        return "StopJobRequest{jobIds=" + Arrays.toString(jobIds) + ", sourceVids=" + Arrays.toString(sourceVids) + ", stopType=" + stopType
            + ", reason=" + reason + ", reasonDescription='" + reasonDescription + "'}";
    }
}
