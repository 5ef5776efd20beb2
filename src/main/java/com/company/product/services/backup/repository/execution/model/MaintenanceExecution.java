/*
 * Persists one maintenance run as an entity in the MaintenanceExecutions table. Each row is tied
 * to a repository and holds its kind, its state and three timestamps; name, repository, type and
 * state are required columns.
 */
package com.company.product.services.backup.repository.execution.model;

import com.company.product.services.backup.repository.model.BackupRepository;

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
 * One run of a repository maintenance action: self-healing, backup verification or space reclaim.
 * The calendar and the tenant agenda show the finished ones. Enums are stored by ordinal: add new
 * constants only at the end.
 */
@Entity
@Table(name = "MaintenanceExecutions")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MaintenanceExecution {

    /**
     * The State column holds these ordinals, CREATED as 0 through SUCCEEDED as 4; reordering the
     * constants would change the meaning of rows already stored.
     */
    public enum STATE {
        CREATED,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED
    }

    /**
     * Stored as 0, 1 and 2 in the Type column, in declaration order.
     */
    public enum TYPE {
        SELF_HEAL,
        BACKUP_VERIFICATION,
        SPACE_RECLAIM
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Loaded lazily, so reading it outside an open Hibernate session fails; toString leaves it out
     * and so never triggers that load.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "BackupRepositoryId", nullable = false)
    private BackupRepository repository;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * All three times are stored as epoch milliseconds in long columns through the custom
     * Hibernate type, and unlike name, type and state they may be null.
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

    @Override
    public String toString() {
        return "MaintenanceExecution{id=" + id + ", name=" + name + ", type=" + type + ", state=" + state + ", added=" + added
            + ", started=" + started + ", finished=" + finished + '}';
    }
}
