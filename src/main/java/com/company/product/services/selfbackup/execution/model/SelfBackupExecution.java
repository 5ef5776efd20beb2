/*
 * JPA entity for one row of SelfBackupExecutions: a state plus three timestamps stored as
 * milliseconds. Lombok adds getters and chaining setters. Unlike SelfBackupTarget, it has no
 * second-level cache annotation.
 */
package com.company.product.services.selfbackup.execution.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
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
 * One run of the self backup, as the calendar shows it.
 */
@Entity
@Table(name = "SelfBackupExecutions")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SelfBackupExecution {

    /**
     * Stored by ordinal (and read back from ordinals by the tenant agenda), so constants may only
     * be appended.
     */
    public enum STATE {
        CREATED,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED
    }

    /**
     * Assigned by the database on insert, so it is null until the execution is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * A required column, so an execution cannot be saved without a state.
     */
    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * The added, started and finished columns are nullable, so each can stay empty while the
     * execution has not reached that point.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = "Finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;
}
