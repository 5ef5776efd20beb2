/*
 * Persists one repository-maintenance run as the kind-specific row beside an Activity, joined
 * one-to-one through the ActivityId column. The fluent setters return this, so a new row can be
 * built in one chained expression before it is saved. getName reads through to the joined
 * Activity. The type chooses which maintenance the run does. The space-reclaim flag is nullable
 * extra state that may stay unset.
 */
package com.company.product.services.activity.core.integration.repository.model;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A maintenance run of a backup repository behind an activity: what it does to which repository.
 */
@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivityBackupRepoMaintenance")
public class ActivityBackupRepoMaintenance implements ActivitySpecific {

    public enum TYPE {
        VERIFICATION,
        SPACE_RECLAIM,
        SELF_HEAL
    }

    /**
     * Filled by the database identity column on insert, so it stays null until the row has been
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Cascade ALL means saving or deleting this row also saves or deletes its Activity. The eager
     * fetch loads the activity together with the row, so getName needs no further query.
     */
    @Basic
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    @Basic
    @Column(name = "UUID", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "BackupRepositoryId", nullable = false)
    private Long backupRepositoryId;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * Nullable, so readers must handle null as well as true and false. Unboxing it straight into a
     * boolean would throw a NullPointerException on null.
     */
    @Basic
    @Column(name = "InterruptSpaceReclaim", nullable = true)
    private Boolean interruptSpaceReclaim;

    @Override
    public Long getId() {
        return id;
    }

    public ActivityBackupRepoMaintenance setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * The name of the activity, which must be set.
     */
    @Override
    public String getName() {
        return activity.getName();
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivityBackupRepoMaintenance setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public ActivityBackupRepoMaintenance setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Long getBackupRepositoryId() {
        return backupRepositoryId;
    }

    public ActivityBackupRepoMaintenance setBackupRepositoryId(Long backupRepositoryId) {
        this.backupRepositoryId = backupRepositoryId;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public ActivityBackupRepoMaintenance setType(TYPE type) {
        this.type = type;
        return this;
    }

    public Boolean getInterruptSpaceReclaim() {
        return interruptSpaceReclaim;
    }

    public ActivityBackupRepoMaintenance setInterruptSpaceReclaim(Boolean interruptSpaceReclaim) {
        this.interruptSpaceReclaim = interruptSpaceReclaim;
        return this;
    }
}
