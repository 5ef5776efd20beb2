/*
 * Maps one row of oraclerman_Databases_Savepoints, a backup point of an Oracle RMAN database.
 * Setters return this so calls can be chained. It sits in the hierarchy under its database through
 * getParent. It always reports itself accessible and NORMAL, and refuses condition changes. Its
 * three timestamps are stored as epoch millis through a custom Hibernate type. Its uuid is built
 * from the name and the SCN.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.HasCreateDate;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The entity name is what the DAO's HQL queries refer to. READ_WRITE enables second-level caching
 * of instances.
 */
@Entity(name = "OracleRmanDatabaseSavepoint")
@Table(name = "oraclerman_Databases_Savepoints")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OracleRmanDatabaseSavepoint implements Identifiable, IdentifiableUuid, Hierarchical, HasCreateDate
{
    /**
     * Equals the name of the added field, so it can serve as a property name in queries and sorts.
     */
    public static final String FIELD_ADDED = "added";

    /**
     * Assigned by the database identity column on insert, so it is null until the row is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "BackupType", nullable = false)
    private BACKUP_TYPE backupType;

    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Basic
    @Column(name = "DeviceType", nullable = false)
    private DEVICE_TYPE deviceType;

    /**
     * Required owner. Its join column OracleRmanDatabaseId is what the DAO's DATABASE_ID filter
     * compares against.
     */
    @ManyToOne
    @JoinColumn(name = "OracleRmanDatabaseId", nullable = false)
    private OracleRmanDatabase database;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Key", nullable = false)
    private String key;

    /**
     * The only nullable basic column; isFullSavepoint treats null as not full.
     */
    @Basic
    @Column(name = "Level", nullable = true)
    private Integer level;

    @Basic
    @Column(name = "Compressed", nullable = false)
    private Boolean compressed;

    @Basic
    @Column(name = "Scn", nullable = false)
    private Long scn;

    /**
     * The SCN time also serves as the creation date reported by getCreated.
     */
    @Column(name = "ScnTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime scnTime;

    /**
     * Compared as millis by the DAO's date filter and used as its default sort column.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "Size", nullable = false)
    private Long size;

    public enum BACKUP_TYPE {
        UNKNOWN,
        FULL,
        INCREMENTAL_DIFFERENTIAL,
        INCREMENTAL_CUMULATIVE
    }

    public enum STATUS {
        UNKNOWN,
        AVAILABLE
    }

    public enum DEVICE_TYPE {
        UNKNOWN,
        DISK,
        TAPE
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public OracleRmanDatabaseSavepoint setId(Long id) {
        this.id = id;
        return this;
    }

    public BACKUP_TYPE getBackupType()
    {
        return backupType;
    }

    public OracleRmanDatabaseSavepoint setBackupType(BACKUP_TYPE backupType)
    {
        this.backupType = backupType;
        return this;
    }

    public STATUS getStatus()
    {
        return status;
    }

    public OracleRmanDatabaseSavepoint setStatus(STATUS status)
    {
        this.status = status;
        return this;
    }

    public DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    public OracleRmanDatabaseSavepoint setDeviceType(DEVICE_TYPE deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public OracleRmanDatabase getDatabase() {
        return database;
    }

    public OracleRmanDatabaseSavepoint setDatabase(OracleRmanDatabase database) {
        this.database = database;
        return this;
    }

    public OracleRmanDatabaseSavepoint setName(String name) {
        this.name = name;
        return this;
    }

    public String getKey() {
        return key;
    }

    public OracleRmanDatabaseSavepoint setKey(String key) {
        this.key = key;
        return this;
    }

    public Integer getLevel() {
        return level;
    }

    public OracleRmanDatabaseSavepoint setLevel(Integer level) {
        this.level = level;
        return this;
    }

    public Boolean getCompressed() {
        return compressed;
    }

    public OracleRmanDatabaseSavepoint setCompressed(Boolean compressed) {
        this.compressed = compressed;
        return this;
    }

    public Long getScn() {
        return scn;
    }

    public OracleRmanDatabaseSavepoint setScn(Long scn) {
        this.scn = scn;
        return this;
    }

    public DateTime getScnTime() {
        return scnTime;
    }

    public OracleRmanDatabaseSavepoint setScnTime(DateTime scnTime) {
        this.scnTime = scnTime;
        return this;
    }

    public DateTime getAdded()
    {
        return added;
    }

    public OracleRmanDatabaseSavepoint setAdded(DateTime added)
    {
        this.added = added;
        return this;
    }

    public DateTime getUpdated()
    {
        return updated;
    }

    public OracleRmanDatabaseSavepoint setUpdated(DateTime updated)
    {
        this.updated = updated;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public OracleRmanDatabaseSavepoint setSize(Long size) {
        this.size = size;
        return this;
    }

    /**
     * Level 0 means full. A null level, as a "Full" backup set has, is not level 0.
     */
    public boolean isFullSavepoint(){
        // Comparing from the Integer side avoids unboxing a null level: 0 gives true, while 1 or
        // null give false.
        return Integer.valueOf(0).equals(getLevel());
    }

    /**
     * The owning database is the parent node in the hierarchy.
     */
    @Override
    public Hierarchical getParent()
    {
        return database;
    }

    @Override
    public boolean isAccessible()
    {
        return true;
    }

    @Override
    public Hierarchical.CONDITION getCondition()
    {
        return Hierarchical.CONDITION.NORMAL;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition)
    {
        // Conditions are fixed at NORMAL, so every call throws.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getUuid() {
        // A name of "nightly" with SCN 1234 gives "nightly_1234". A null part is rendered as
        // "null".
        return this.getName() + "_" + this.getScn();
    }

    @Override
    public org.joda.time.DateTime getCreated() {
        // Returns scnTime, not the added timestamp.
        return this.scnTime;
    }
}
