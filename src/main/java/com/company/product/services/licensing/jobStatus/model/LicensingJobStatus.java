/*
 * Keeps one row per job with, for each of the socket, VM and protected VM limits, a LIMIT_STATE
 * and the date that limit was first violated. copyFrom moves the values of a freshly computed
 * status onto a stored row without touching its identity. The two predicates read the three states
 * to decide whether the job is over any limit and whether it must stop.
 */
package com.company.product.services.licensing.jobStatus.model;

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
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * How a job stands against the unit limits of the license, per kind of limit: within it, over it
 * since the violation date, or over it past the grace time, which disables the job.
 */
@Entity
@Table(name = "LicensingJobStatus")
@Access(AccessType.FIELD)
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class LicensingJobStatus {

    /**
     * Stored by ordinal; new values may only be appended.
     */
    public enum LIMIT_STATE {
        /**
         * Rows hold the ordinal, so NORMAL is 0, VIOLATED is 1 and VIOLATED_DISABLED is 2.
         */
        NORMAL,
        VIOLATED,
        VIOLATED_DISABLED
    }

    /**
     * The database generates the id on insert, so a new status has a null id until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The column is unique, so each job has at most one status row.
     */
    @Basic
    @Column(name = "JobId", nullable = false, unique = true)
    private Long jobId;

    @Basic
    @Column(name = "SocketState")
    private LIMIT_STATE socketState;

    @Column(name = "SocketViolationDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime socketViolationDate;

    @Basic
    @Column(name = "VmState")
    private LIMIT_STATE vmState;

    @Column(name = "VmViolationDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime vmViolationDate;

    @Basic
    @Column(name = "ProtectedVmState")
    private LIMIT_STATE protectedVmState;

    @Column(name = "ProtectedVmViolationDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime protectedVmViolationDate;

    /**
     * Takes over every value but the id.
     */
    public LicensingJobStatus copyFrom(LicensingJobStatus other) {
        // Every field except the id is overwritten, nulls included, so the stored row ends up with
        // exactly the computed values.
        jobId = other.jobId;
        socketState = other.socketState;
        socketViolationDate = other.socketViolationDate;
        vmState = other.vmState;
        vmViolationDate = other.vmViolationDate;
        protectedVmState = other.protectedVmState;
        protectedVmViolationDate = other.protectedVmViolationDate;
        return this;
    }

    /**
     * True when the job is over any limit, within its grace time or past it.
     */
    public boolean isInOffendingState() {
        return isOffending(socketState) || isOffending(vmState) || isOffending(protectedVmState);
    }

    private static boolean isOffending(LIMIT_STATE state) {
        // A null state counts as within the limit, just like NORMAL. For example, socket VIOLATED
        // with the others NORMAL or null makes isInOffendingState true while reachedTerminalState
        // stays false.
        return state != null && state != LIMIT_STATE.NORMAL;
    }

    /**
     * True when any limit was exceeded past its grace time, so the job may not run.
     */
    public boolean reachedTerminalState() {
        // Only VIOLATED_DISABLED counts here. With VIOLATED or null in all three states the result
        // is false.
        return socketState == LIMIT_STATE.VIOLATED_DISABLED || vmState == LIMIT_STATE.VIOLATED_DISABLED
                || protectedVmState == LIMIT_STATE.VIOLATED_DISABLED;
    }
}
