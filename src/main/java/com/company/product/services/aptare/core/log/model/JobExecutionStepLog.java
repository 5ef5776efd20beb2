/*
 * Maps one step log row with field access, so Hibernate reads and writes the fields directly and
 * the Lombok getters and chained setters play no part in persistence. Enums are stored by name, so
 * renaming a constant breaks the rows that hold the old name. The dates go through the custom
 * PersistentDateTimeAsMillisLong type. created is the column
 * JobExecutionStepLogDao.removeOlderThan compares against.
 */
package com.company.product.services.aptare.core.log.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * One job execution step (a VM of a backup or recovery run) as the external data collector
 * reads it: where it ran, what it wrote, when, how long, and how it ended or where it stands.
 */
@Entity
@Table(name = CommonConstants.TABLE_JOB_EXECUTION_STEP_LOG)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class JobExecutionStepLog {

    public enum LAST_STATE {
        SUCCEEDED,
        FAILED,
        SKIPPED,
        STOPPED,
        NONE
    }

    public enum CURRENT_STATE {
        RUNNING,
        SCANNING,
        WAITING,
        NONE
    }

    /**
     * The database generates the id on insert, so it is null until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    @Column(name = "JobExecutionStepId")
    private Long jobExecutionStepId;

    @Column(name = "Created")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    @Column(name = "ServerHost")
    private String serverHost;

    @Column(name = "Name")
    private String name;

    @Column(name = "JobName")
    private String jobName;

    @Enumerated(EnumType.STRING)
    @Column(name = "Type")
    private Job.TYPE type;

    @Column(name = "Repository")
    private String repository;

    /**
     * When the schema is generated from these definitions, retention and schedule hold up to 4096
     * characters and the options summary up to 8192.
     */
    @Column(name = "Retention", columnDefinition = "VARCHAR(4096)")
    private String retention;

    @Column(name = "Schedule", columnDefinition = "VARCHAR(4096)")
    private String schedule;

    @Column(name = "JobOptionsSummary", columnDefinition = "VARCHAR(8192)")
    private String jobOptionsSummary;

    /** Bytes; -1 when not calculated. */
    @Column(name = "SavepointSize")
    private Long savepointSize;

    @Column(name = "DataTransferred")
    private Long dataTransferred;

    /**
     * Start, end and created share the millisecond type. Duration is stored as its own column
     * rather than computed from start and end.
     */
    @Column(name = "StartDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime startDate;

    @Column(name = "EndDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime endDate;

    /** Milliseconds. */
    @Column(name = "Duration")
    private Long duration;

    @Enumerated(EnumType.STRING)
    @Column(name = "LastState")
    private LAST_STATE lastState;

    @Enumerated(EnumType.STRING)
    @Column(name = "CurrentState")
    private CURRENT_STATE currentState;
}
