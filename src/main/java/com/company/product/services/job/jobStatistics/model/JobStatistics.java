/*
 * JPA entity that keeps one job's running totals and two ordered lists of observations, one per
 * run and one per day, each in its own join table. The helper methods change the entity in place
 * and return this, so a finished run can be recorded as stats.incRunCount().setLastRunFinish(now,
 * true). Both observation lists load lazily, cascade every operation and remove orphans, so
 * dropping an element from a list deletes its row.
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
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Run statistics of a job: how often it ran, when it was last tried and last finished, the
 * observations of its last runs (at most 10) and of its last days (at most 7). Owned by the job.
 * Times are in the job's time zone.
 */
@Entity
@Table(name = "JobStatistics")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class JobStatistics {

    /**
     * Null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Boxed with a non-null column and a starting value of 0; incRunCount still tolerates a null
     * value.
     */
    @Basic
    @Column(name = "RunCount", nullable = false)
    private Integer runCount = 0;

    /**
     * This and the other DateTime columns are stored as millisecond counts through the custom
     * Hibernate type.
     */
    @Column(name = "LastRunAttempt")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastRunAttempt;

    @Column(name = "LastScheduledRunAttempt")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastScheduledRunAttempt;

    @Column(name = "LastRunFinish")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastRunFinish;

    @Column(name = "LastScheduledRunFinish")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastScheduledRunFinish;

    /**
     * No method of this class sets this time; it changes only through its setter.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Oldest first.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinTable(name = "JobSummaryToRunObservations",
        joinColumns = @JoinColumn(name = "id"),
        inverseJoinColumns = @JoinColumn(name = "runObservations_id"))
    @OrderBy(clause = "id ASC")
    private List<JobSummaryObservation> runObservations = new ArrayList<>();

    /**
     * Oldest first.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinTable(name = "JobSummaryToDailyObservations",
        joinColumns = @JoinColumn(name = "id"),
        inverseJoinColumns = @JoinColumn(name = "dailyObservations_id"))
    @OrderBy(clause = "id ASC")
    private List<JobSummaryObservation> dailyObservations = new ArrayList<>();

    /**
     * The statistics of a job that never ran.
     */
    public static JobStatistics newEmpty() {
        // Gives runCount 0, null times and empty observation lists, the same as the no-argument
        // constructor.
        return new JobStatistics();
    }

    public JobStatistics incRunCount() {
        // A null count is treated as 0, so null becomes 1 and 4 becomes 5.
        runCount = (runCount == null ? 0 : runCount) + 1;
        return this;
    }

    /**
     * A scheduled attempt also becomes the reference for the job's next scheduled run.
     */
    public JobStatistics setLastRunAttempt(DateTime time, boolean scheduledRun) {
        // The plain attempt time always moves, while a manual run leaves the scheduled attempt at
        // its previous value, so the two differ after a manual run.
        this.lastRunAttempt = time;
        if (scheduledRun) {
            this.lastScheduledRunAttempt = time;
        }
        return this;
    }

    /**
     * Same rule as for attempts: the plain finish always moves, the scheduled finish only for a
     * scheduled run.
     */
    public JobStatistics setLastRunFinish(DateTime time, boolean scheduledRun) {
        this.lastRunFinish = time;
        if (scheduledRun) {
            this.lastScheduledRunFinish = time;
        }
        return this;
    }

    @Override
    public String toString() {
        // The observation lists are left out, so printing never loads those lazy collections.
        return "JobStatistics{id=" + id + ", runCount=" + runCount + ", lastRunAttempt=" + lastRunAttempt + ", lastScheduledRunAttempt="
            + lastScheduledRunAttempt + ", lastRunFinish=" + lastRunFinish + ", updated=" + updated + '}';
    }
}
