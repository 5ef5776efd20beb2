/*
 * Value object naming the job, and optionally the run, that an event belongs to, plus the user who
 * started that run. Instances come only from the create factories or the shared EMPTY constant.
 * The job id and run id are fixed at creation, while the initiating user is set afterwards through
 * a chaining setter.
 */
package com.company.product.services.event.core.dto;

import java.util.Objects;

/**
 * The job, and where known the job run, that an event belongs to.
 */
public final class EventJobInfo {

    /**
     * No job.
     */
    public static final EventJobInfo EMPTY = new EventJobInfo(null, null);

    private final Long jobId;
    private final Long jobExecutionId;
    /**
     * The only mutable field. It is left out of equals and hashCode, so setting it never changes
     * how an instance compares or hashes.
     */
    private Long initiatedByUserId;

    private EventJobInfo(Long jobId, Long jobExecutionId) {
        this.jobId = jobId;
        this.jobExecutionId = jobExecutionId;
    }

    public static EventJobInfo create(Long jobId) {
        return create(jobId, null);
    }

    public static EventJobInfo create(Long jobId, Long jobExecutionId) {
        return new EventJobInfo(jobId, jobExecutionId);
    }

    public Long getJobId() {
        return jobId;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    /**
     * The user that started the job run; the events of the run are stored as triggered by them.
     */
    public Long getInitiatedByUserId() {
        return initiatedByUserId;
    }

    public EventJobInfo setInitiatedByUserId(Long initiatedByUserId) {
        // EMPTY is a single shared static instance, so a change here would be seen by every holder
        // of it; this guard keeps it read-only.
        if (this == EMPTY) {
            throw new UnsupportedOperationException("EMPTY cannot be changed");
        }
        this.initiatedByUserId = initiatedByUserId;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EventJobInfo)) {
            return false;
        }
        EventJobInfo that = (EventJobInfo) o;
        // Equality uses the two ids only: create(7L) equals create(7L, null) even when their
        // initiating users differ.
        return Objects.equals(jobId, that.jobId) && Objects.equals(jobExecutionId, that.jobExecutionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(jobId, jobExecutionId);
    }

    @Override
    public String toString() {
        return "EventJobInfo{jobId=" + jobId + ", jobExecutionId=" + jobExecutionId + ", initiatedByUserId=" + initiatedByUserId + '}';
    }
}
