/*
 * JPA entity for one row of the Licenses table, mapped by field access. Lombok generates getters
 * and chained setters that return the entity, so several fields can be set in one expression. The
 * name that Identifiable asks for is taken from the owner name.
 */
package com.company.product.services.licensing.license.model;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A license installed in the tenant's database. One license is active at a time; the others are
 * kept, so a trial is not installed twice and an expired trial or promo license can fall back to
 * the license before it. The content is the license as it was read and verified at install.
 */
@Entity
@Table(name = "Licenses")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class License implements Identifiable {

    /**
     * Generated by the database identity column on insert, so it stays null until the entity is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required by the column mapping; the licensing status row refers to a license by a uuid
     * rather than by this id.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "OwnerName")
    private String ownerName;

    @Basic
    @Column(name = "Type")
    private LicensingConstants.TYPE type;

    @Basic
    @Column(name = "IsActive", nullable = false)
    private boolean active;

    /**
     * True for a tenant's license that the master derived from its own license.
     */
    @Basic
    @Column(name = "IsChildTenantLicense", nullable = false)
    private boolean childTenantLicense;

    /**
     * Persisted through the custom Hibernate type named below rather than by the default date
     * mapping.
     */
    @Column(name = "Installed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime installed;

    /**
     * Milliseconds that the product has worked under this license.
     */
    @Basic
    @Column(name = "TimeWorked")
    private Long timeWorked;

    /**
     * The whole license text, mapped as a large object and required on insert.
     */
    @Lob
    @Column(name = "Content", nullable = false)
    private String content;

    @Override
    public String getName() {
        return ownerName;
    }

    @Override
    public String toString() {
        // Leaves out the owner name and the content, so logging a license never prints the license
        // text.
        return "License{id=" + id + ", uuid='" + uuid + "', type=" + type + ", active=" + active + '}';
    }
}
