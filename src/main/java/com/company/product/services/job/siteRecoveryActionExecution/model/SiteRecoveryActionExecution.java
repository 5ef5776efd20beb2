/*
 * Maps one row of SiteRecoveryActionExecutions. That is a required link to the job run, a snapshot
 * of the action (uuid, type, position), its state and progress, and its start and finish times.
 * Lombok's chained setters return the record itself, which lets the service build and update a
 * record in one expression.
 */
package com.company.product.services.job.siteRecoveryActionExecution.model;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * One run of one action of a site recovery plan within a run of its job. The action is named by
 * its uuid, type and position at the time of the run, since the plan may change later. Progress
 * is in hundredths of a percent (10000 is complete).
 */
@Entity(name = "SiteRecoveryActionExecution")
@Table(name = "SiteRecoveryActionExecutions")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionExecution {

    /**
     * Stored by ordinal: add new constants only at the end.
     */
    public enum STATE {
        /**
         * WAITING is stored as 0 and SKIPPED as 5, so reordering or removing constants changes
         * what existing rows mean.
         */
        WAITING,
        RUNNING,
        SUCCEEDED,
        FAILED,
        STOPPED,
        SKIPPED
    }

    /**
     * The database assigns the id on insert; ordering by it is how the service lists a run's
     * records in the order they were written.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazy, so reading a record does not load its job run; toString leaves this link out, so
     * printing a record never touches it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "jobExecution", nullable = false)
    private JobExecution jobExecution;

    @Basic
    @Column(name = "ActionUuid", nullable = false)
    private String actionUuid;

    @Basic
    @Column(name = "ActionType", nullable = false)
    private SiteRecoveryAction.TYPE actionType;

    @Basic
    @Column(name = "ActionPosition", nullable = false)
    private Integer actionPosition;

    @Basic
    @Column(name = "state", nullable = false)
    private STATE state;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress = 0;

    @Column(name = "started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    /**
     * Null while the action is WAITING or RUNNING; it is set at creation in a final state, or when
     * the stop-or-fail sweep closes the record.
     */
    @Column(name = "finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    @Override
    public String toString() {
        return "SiteRecoveryActionExecution{id=" + id + ", actionUuid=" + actionUuid + ", actionType=" + actionType + ", actionPosition="
            + actionPosition + ", state=" + state + ", progress=" + progress + ", started=" + started + ", finished=" + finished + '}';
    }
}
