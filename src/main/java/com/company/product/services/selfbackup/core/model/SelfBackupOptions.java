/*
 * Maps the self-backup settings to a JPA entity row, cached by Hibernate in read-write mode. Field
 * access lets the annotations on the fields drive persistence. Setters return this so callers can
 * chain them when building or updating the row, as InitializeDefaultStateOperation does. Both
 * timestamps are stored as millisecond longs through a custom Hibernate type.
 */
package com.company.product.services.selfbackup.core.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "SelfBackupOptions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SelfBackupOptions implements Identifiable {
    /**
     * These strings equal the field names updated and encryptionPasswordId, so renaming either
     * field requires updating its constant too.
     */
    public static final String UPDATED_FIELD = "updated";
    public static final String CREDENTIAL_ID_FIELD = "encryptionPasswordId";

    /**
     * The database assigns the id on insert, so it stays null on a new instance until that
     * instance is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "AllRepositories", nullable = false)
    private Boolean allRepositories;

    @Basic
    @Column(name = "Schedule", nullable = false)
    private String schedule;

    /**
     * The column allows null, but ApplyRetentionPolicyOperation unboxes retention into an int, so
     * a null value there throws NullPointerException, which that operation wraps.
     */
    @Basic
    @Column(name = "Retention", nullable = true)
    private Integer retention;

    /**
     * Holds an id referring to a stored credential, not a password value, and the column is
     * nullable.
     */
    @Basic
    @Column(name = "EncryptionPasswordId", nullable = true)
    private Long encryptionPasswordId;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Stored as epoch milliseconds through the same custom type as updated; the column sets no
     * nullable constraint.
     */
    @Column(name = "LastScheduledRunAttempt")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastScheduledRunAttempt;

    @Basic
    @Column(name = "IncludeFileIndexingData", nullable = false)
    private Boolean includeFileIndexingData;

    public Boolean getAllRepositories() {
        return allRepositories;
    }

    public SelfBackupOptions setAllRepositories(Boolean allRepositories) {
        this.allRepositories = allRepositories;
        return this;
    }

    public String getSchedule() {
        return schedule;
    }

    public SelfBackupOptions setSchedule(String schedule) {
        this.schedule = schedule;
        return this;
    }

    public Integer getRetention() {
        return retention;
    }

    public SelfBackupOptions setRetention(Integer retention) {
        this.retention = retention;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return id.toString();
    }

    public DateTime getUpdated() {
        return updated;
    }

    public SelfBackupOptions setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getLastScheduledRunAttempt() {
        return lastScheduledRunAttempt;
    }

    public SelfBackupOptions setLastScheduledRunAttempt(DateTime lastScheduledRunAttempt) {
        this.lastScheduledRunAttempt = lastScheduledRunAttempt;
        return this;
    }

    public Long getEncryptionPasswordId() {
        return encryptionPasswordId;
    }

    public SelfBackupOptions setEncryptionPasswordId(Long encryptionPasswordId) {
        this.encryptionPasswordId = encryptionPasswordId;
        return this;
    }

    public Boolean getIncludeFileIndexingData() {
        return includeFileIndexingData;
    }

    public SelfBackupOptions setIncludeFileIndexingData(Boolean includeFileIndexingData) {
        this.includeFileIndexingData = includeFileIndexingData;
        return this;
    }
}
