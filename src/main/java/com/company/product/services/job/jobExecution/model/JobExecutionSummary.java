/*
 * JPA entity holding one job run's counters and totals, with its id generated by the database.
 * Every scalar column is non-null except the schedule name, and each starts at 0 or false, so a
 * new summary can be saved before any progress arrives. The used source and target node ids live
 * in two join tables keyed by the summary id and load eagerly with it. getCompressionRatio turns
 * the two byte totals into a whole percent.
 */
package com.company.product.services.job.jobExecution.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The figures of one job run: how many objects were planned and how they ended, the progress
 * (10000 is complete), the data moved in bytes, the duration in milliseconds, the speed in bytes
 * per second and the ids of the transporters the run used. Owned by its execution.
 */
@Entity
@Table(name = "JobExecutionSummary")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class JobExecutionSummary {

    /**
     * Null until the row is inserted, since the IDENTITY strategy lets the database assign it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ScheduledRun", nullable = false)
    private Boolean scheduledRun = false;

    @Basic
    @Column(name = "ScheduleName", nullable = true)
    private String scheduleName;

    /**
     * The Vm counters count the run's planned objects and how many of them ended ok, failed,
     * skipped, stopped or are still waiting.
     */
    @Basic
    @Column(name = "VmPlannedCount", nullable = false)
    private Integer vmPlannedCount = 0;

    @Basic
    @Column(name = "VmOkCount", nullable = false)
    private Integer vmOkCount = 0;

    @Basic
    @Column(name = "VmFailedCount", nullable = false)
    private Integer vmFailedCount = 0;

    @Basic
    @Column(name = "VmSkippedCount", nullable = false)
    private Integer vmSkippedCount = 0;

    @Basic
    @Column(name = "VmStoppedCount", nullable = false)
    private Integer vmStoppedCount = 0;

    @Basic
    @Column(name = "VmWaitingCount", nullable = false)
    private Integer vmWaitingCount = 0;

    /**
     * Scale of 0 to 10000, so 2500 means a quarter done.
     */
    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress = 0;

    @Basic
    @Column(name = "DataTransferred", nullable = false)
    private Long dataTransferred = 0L;

    @Basic
    @Column(name = "DataTransferredUncompressed", nullable = false)
    private Long dataTransferredUncompressed = 0L;

    @Basic
    @Column(name = "Duration", nullable = false)
    private Long duration = 0L;

    @Basic
    @Column(name = "Speed", nullable = false)
    private Long speed = 0L;

    /**
     * The EAGER fetch loads these ids with every summary that is read, even when only the counters
     * are needed.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "JobExecutionSummaryToSourceRemoteNodes", joinColumns = @JoinColumn(name = "JobExecutionSummaryId"))
    @Column(name = "RemoteNodeId")
    private Set<Long> usedSourceNodes = new HashSet<>();

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "JobExecutionSummaryToTargetRemoteNodes", joinColumns = @JoinColumn(name = "JobExecutionSummaryId"))
    @Column(name = "RemoteNodeId")
    private Set<Long> usedTargetNodes = new HashSet<>();

    /**
     * How much smaller the transferred data was than the source data, in percent: 1000 bytes read
     * and 400 written give 60. Without source data, 0.
     */
    public int getCompressionRatio() {
        // A null byte total is read as 0, so a summary with missing totals still yields a ratio,
        // namely 0.
        long uncompressed = dataTransferredUncompressed == null ? 0 : dataTransferredUncompressed;
        long transferred = dataTransferred == null ? 0 : dataTransferred;
        // Guards against division by zero and against a negative ratio when the data grew: 500
        // read and 600 written gives 0.
        if (uncompressed <= 0 || transferred >= uncompressed) {
            return 0;
        }
        // The 100.0 makes the division floating point and Math.round rounds half up, so 1000 read
        // and 995 written gives 0.5 and then 1.
        return (int) Math.round(100.0 * (uncompressed - transferred) / uncompressed);
    }

    @Override
    public String toString() {
        // Leaves out the two node id sets.
        return "JobExecutionSummary{id=" + id + ", scheduledRun=" + scheduledRun + ", scheduleName=" + scheduleName + ", vmPlannedCount="
            + vmPlannedCount + ", vmOkCount=" + vmOkCount + ", vmFailedCount=" + vmFailedCount + ", vmSkippedCount=" + vmSkippedCount
            + ", vmStoppedCount=" + vmStoppedCount + ", vmWaitingCount=" + vmWaitingCount + ", progress=" + progress + ", dataTransferred="
            + dataTransferred + ", dataTransferredUncompressed=" + dataTransferredUncompressed + ", duration=" + duration + ", speed="
            + speed + '}';
    }
}
