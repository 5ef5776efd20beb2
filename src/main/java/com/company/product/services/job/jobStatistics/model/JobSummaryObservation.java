/*
 * A JPA entity that holds the figures of one job run, or of one day's runs merged, mapped field by
 * field to its table with a database-generated identity key. Lombok generates the getters and
 * setters, and every setter returns the instance. The inc and add methods chain the same way and
 * treat a null field or a null argument as zero, so they can merge into an observation whose
 * counters were never set. The copy constructor takes over only the scalar figures, so a copy
 * starts with a null id and an empty report list; persisting it inserts a new row.
 */
package com.company.product.services.job.jobStatistics.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * One run of a job, or the runs of one day merged (sampleCount runs, averaged speed and duration,
 * summed data, ORed events). Data in bytes, duration in milliseconds, speed in bytes per second.
 */
@Entity
@Table(name = "JobSummaryObservation")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class JobSummaryObservation {

    /**
     * Bits of events.
     */
    public static final long EVENT_STOPPED = 1L;
    /**
     * These are distinct bits, so a merged observation can carry both at once: events 3 means both
     * stopped and failed.
     */
    public static final long EVENT_FAILED = 2L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * When the run started.
     */
    @Column(name = "Target")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime target;

    /**
     * The zero defaults match the non-null columns, so a new instance can be saved before any
     * figure is set.
     */
    @Basic
    @Column(name = "Duration", nullable = false)
    private Long duration = 0L;

    @Basic
    @Column(name = "Speed", nullable = false)
    private Long speed = 0L;

    @Basic
    @Column(name = "DataTransferred", nullable = false)
    private Long dataTransferred = 0L;

    @Basic
    @Column(name = "DataTransferredUncompressed", nullable = false)
    private Long dataTransferredUncompressed = 0L;

    /**
     * The number of runs this row stands for; each run merged in raises it by one through
     * incSampleCount.
     */
    @Basic
    @Column(name = "SampleCount", nullable = false)
    private Integer sampleCount = 0;

    @Basic
    @Column(name = "Events", nullable = false)
    private Integer events = 0;

    /**
     * The course of the run's data copy, at most 200 points; a day's observation has none.
     */
    @OneToMany(mappedBy = "jobSummaryObservation", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy(clause = "id ASC")
    private List<JobDataCopyReport> jobDataCopyReports = new ArrayList<>();

    /**
     * JPA needs this no-argument constructor to build instances from rows.
     */
    public JobSummaryObservation() {
    }

    /**
     * A copy of the figures of another observation, without its id and data copy reports.
     */
    public JobSummaryObservation(JobSummaryObservation other) {
        // Only the scalar figures are copied; target refers to the same DateTime, which Joda-Time
        // keeps immutable.
        this.target = other.target;
        this.duration = other.duration;
        this.speed = other.speed;
        this.dataTransferred = other.dataTransferred;
        this.dataTransferredUncompressed = other.dataTransferredUncompressed;
        this.sampleCount = other.sampleCount;
        this.events = other.events;
    }

    /**
     * Null counts as zero, so a null count becomes 1 and a count of 4 becomes 5.
     */
    public JobSummaryObservation incSampleCount() {
        sampleCount = (sampleCount == null ? 0 : sampleCount) + 1;
        return this;
    }

    public JobSummaryObservation addDataTransferred(Long bytes) {
        // Both sides are null-safe: 100 plus null gives 100, and null plus 50 gives 50. Long
        // addition wraps on overflow without raising an error.
        dataTransferred = (dataTransferred == null ? 0L : dataTransferred) + (bytes == null ? 0L : bytes);
        return this;
    }

    public JobSummaryObservation addDataTransferredUncompressed(Long bytes) {
        dataTransferredUncompressed = (dataTransferredUncompressed == null ? 0L : dataTransferredUncompressed) + (bytes == null ? 0L : bytes);
        return this;
    }

    @Override
    public String toString() {
        // jobDataCopyReports is left out, so printing never reaches the lazy list.
        return "JobSummaryObservation{id=" + id + ", target=" + target + ", duration=" + duration + ", speed=" + speed + ", dataTransferred="
            + dataTransferred + ", dataTransferredUncompressed=" + dataTransferredUncompressed + ", sampleCount=" + sampleCount
            + ", events=" + events + '}';
    }
}
