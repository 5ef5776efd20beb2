/*
 * JPA entity stored in the SavepointEncryptionOptions table that holds the encryption parameters
 * of one savepoint: salt, IV and hash, a password reference, a compression flag, a backup id, and
 * added and updated timestamps. The savepoint is linked by a plain id column rather than a mapped
 * relation, so lookups go through the savepointId property named by FIELD_SAVEPOINT_ID. Salt, IV
 * and hash pass through the EncryptedString Hibernate user type, and both timestamps are stored as
 * millisecond longs through a custom date type. The uuid serves as both uuid and name for the
 * Identifiable interfaces, and every setter returns the entity for chaining.
 */
package com.company.product.services.savepoint.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;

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
@Table(name = "SavepointEncryptionOptions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SavepointEncryptionOptions implements Identifiable, IdentifiableUuid {

    /**
     * Equals the name of the savepointId field; if that field is renamed this constant must change
     * with it.
     */
    public static final String FIELD_SAVEPOINT_ID = "savepointId";

    /**
     * Assigned by the database identity column on insert; setId also returns the entity, unlike
     * the Disk and Nic entities.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Plain nullable id with no relation mapping, so options can exist without a savepoint and
     * nothing here checks that the id refers to one.
     */
    @Basic
    @Column(name = "SavepointId", nullable = true)
    private Long savepointId;

    /**
     * No nullable attribute, so the column takes the JPA default and may be null.
     */
    @Basic
    @Column(name = "PasswordEncryptionId")
    private Long passwordId;

    /**
     * Non-null; getName returns the same value.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    /**
     * Read and written through the EncryptedString user type instead of as a plain string column;
     * iv and hash use the same mapping, and all three are non-null.
     */
    @Basic
    @Column(name = "Salt", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String salt;

    @Basic
    @Column(name = "IV", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String iv;

    @Basic
    @Column(name = "Hash", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String hash;

    // compressions flag (logical or with other flags if any)

    @Basic
    @Column(name = "CompressionFlag")
    private Integer compressionFlag;

    // backup id from backup services

    @Basic
    @Column(name = "BackupId")
    private String backupId;

    /**
     * Stored as a millisecond long by the custom type; nothing in this class sets it
     * automatically, so it stays null unless setAdded is called.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Same storage as added; it is only updated when setUpdated is called.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    public SavepointEncryptionOptions setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        // Returns the uuid, since the options have no separate name.
        return uuid;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public SavepointEncryptionOptions setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Long getSavepointId() {
        return savepointId;
    }

    public SavepointEncryptionOptions setSavepointId(Long savepointId) {
        this.savepointId = savepointId;
        return this;
    }

    public Long getPasswordId() {
        return passwordId;
    }

    public SavepointEncryptionOptions setPasswordId(Long passwordId) {
        this.passwordId = passwordId;
        return this;
    }

    public String getSalt() {
        return salt;
    }

    public SavepointEncryptionOptions setSalt(String salt) {
        this.salt = salt;
        return this;
    }

    public String getIv() {
        return iv;
    }

    public SavepointEncryptionOptions setIv(String iv) {
        this.iv = iv;
        return this;
    }

    public String getHash() {
        return hash;
    }

    public SavepointEncryptionOptions setHash(String hash) {
        this.hash = hash;
        return this;
    }

    public Integer getCompressionFlag() {
        // Integer wrapper, so it may be null when no flag was stored; callers that unbox it must
        // check.
        return compressionFlag;
    }

    public SavepointEncryptionOptions setCompressionFlag(Integer compressionFlag) {
        this.compressionFlag = compressionFlag;
        return this;
    }

    public String getBackupId() {
        return backupId;
    }

    public SavepointEncryptionOptions setBackupId(String backupId) {
        this.backupId = backupId;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public SavepointEncryptionOptions setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public SavepointEncryptionOptions setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }
}
