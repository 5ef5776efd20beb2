package com.company.product.services.activity.core.integration.backup.model;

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
 * The verification of a backup object behind an activity.
 */
@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivityBackupObjectVerification")
public class ActivityBackupObjectVerification implements ActivitySpecific {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    @Basic
    @Column(name = "UUID", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "BackupObjectId", nullable = false)
    private Long backupObjectId;

    @Override
    public Long getId() {
        return id;
    }

    public ActivityBackupObjectVerification setId(Long id) {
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

    public ActivityBackupObjectVerification setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public ActivityBackupObjectVerification setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Long getBackupObjectId() {
        return backupObjectId;
    }

    public ActivityBackupObjectVerification setBackupObjectId(Long backupObjectId) {
        this.backupObjectId = backupObjectId;
        return this;
    }
}
