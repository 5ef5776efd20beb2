/*
 * Maps an export-backup activity's own row and joins it one to one to its generic Activity. It
 * adds the operation UUID, the target kind and the request details, and all three columns are
 * non-null. Setters return the entity so it can be filled in one chain, and getName reads through
 * to the Activity instead of storing a name of its own. The READ_WRITE second-level cache means
 * writes made to the table outside Hibernate may not show in cached reads.
 */
package com.company.product.services.activity.core.integration.exportbackup.model;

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
import org.hibernate.annotations.Type;

/**
 * The export of backups behind an activity: its operation, where it exports to and the export request as JSON (kept encrypted, as it may hold share credentials).
 */
@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivityExportBackup")
public class ActivityExportBackup implements ActivitySpecific {

    public enum LOCATION {
        LOCAL,
        CIFS,
        NFS
    }

    /**
     * The database fills this on insert under the IDENTITY strategy, so it stays null on a new
     * entity until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The Activity is loaded with this entity, and persist or remove cascades to it as well.
     */
    @Basic
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    @Basic
    @Column(name = "OperationUUID", nullable = false)
    private String operationUuid;

    @Basic
    @Column(name = "Location", nullable = false)
    private LOCATION location;

    @Basic
    @Column(name = "Details", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String details;

    @Override
    public Long getId() {
        return id;
    }

    public ActivityExportBackup setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * The name of the activity, which must be set.
     */
    @Override
    public String getName() {
        // Throws NullPointerException when no activity is set.
        return activity.getName();
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivityExportBackup setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public ActivityExportBackup setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
        return this;
    }

    public LOCATION getLocation() {
        return location;
    }

    public ActivityExportBackup setLocation(LOCATION location) {
        this.location = location;
        return this;
    }

    public String getDetails() {
        return details;
    }

    public ActivityExportBackup setDetails(String details) {
        this.details = details;
        return this;
    }
}
