/*
 * Hibernate entity mapped field by field to the table named in CommonConstants, with the time
 * columns stored through a custom Hibernate type. Lombok generates getters and chaining setters,
 * which lets AutoUpdateExecutionService build and edit a record in one expression.
 */
package com.company.product.services.autoupdate.execution.model;

import com.company.product.constants.CommonConstants;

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
 * One run of the automatic product update: when it was created, started, reached the
 * transporters and finished, how it ended, and how many transporters it updated.
 */
@Entity
@Table(name = CommonConstants.TABLE_AUTO_UPDATE_EXECUTIONS)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class AutoUpdateExecution {

    /**
     * The state is stored by name (EnumType.STRING), so reordering these constants keeps existing
     * rows valid but renaming one does not.
     */
    public enum STATE {
        CREATED,
        RUNNING,
        SUCCEEDED,
        FAILED,
        STOPPED
    }

    /**
     * The database fills this on insert (IDENTITY). It stays null until the record is saved, so
     * update can find a run only after createExecution has returned it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    /**
     * Starts as CREATED, so a new record already meets the non-null column before any code sets a
     * state.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "State", nullable = false)
    private STATE state = STATE.CREATED;

    @Column(name = "Created")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    @Column(name = "Started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = "UpdateTransporterStarted")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updateTransporterStarted;

    @Column(name = "Finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    /**
     * The column holds up to 4096 characters; finishExecution stores the reason as given and does
     * not shorten it.
     */
    @Column(name = "FailureReason", columnDefinition = "VARCHAR(4096)")
    private String failureReason;

    @Column(name = "TransporterUpdatedCount")
    private Integer transporterUpdatedCount;

    @Column(name = "TransporterTotal")
    private Integer transporterTotal;
}
