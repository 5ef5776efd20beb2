/*
 * JPA entity for one row of the Settings table, with hand-written setters that return the entity
 * for chaining. Each row is one value of one named setting for one owner, with its added and
 * updated times stored as milliseconds.
 */
package com.company.product.services.settings.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A stored setting value. ownerId is the user that owns it, null for a system setting.
 */
@Entity
@Table(name = "Settings")
@Access(AccessType.FIELD)
public class Setting {

    /**
     * 64 * 1024 = 65536, used as the length of the Value column.
     */
    public static final int MAX_VALUE_LEN = 64 * 1024;

    /**
     * Has no setter, because the id is assigned only by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Only Name is mapped as required. Value and OwnerId may be null.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Value", length = MAX_VALUE_LEN)
    private String value;

    /**
     * Kept as a plain id rather than a relation to User, so loading a setting never loads a user.
     */
    @Basic
    @Column(name = "OwnerId")
    private Long ownerId;

    @Basic
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Basic
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns this so calls can chain: new Setting().setName(n).setValue(v).
     */
    public Setting setName(String name) {
        this.name = name;
        return this;
    }

    public String getValue() {
        return value;
    }

    public Setting setValue(String value) {
        this.value = value;
        return this;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public Setting setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Setting setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Setting setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out the value and the dates, so printing a setting never shows its value.
        return "Setting{id=" + id + ", name='" + name + "', ownerId=" + ownerId + '}';
    }
}
