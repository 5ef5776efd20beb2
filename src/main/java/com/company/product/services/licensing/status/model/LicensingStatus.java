/*
 * JPA entity for the LicensingStatus table, mapped by field access, with Lombok getters, chained
 * setters and a toString over all fields. LicensingStatusService keeps one such row and overwrites
 * it on each save.
 */
package com.company.product.services.licensing.status.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The tenant's licensing state as stored in its database: the license it belongs to, when it was
 * installed and how long the product has worked under it.
 */
@Entity
@Table(name = "LicensingStatus")
@Access(AccessType.FIELD)
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class LicensingStatus {

    /**
     * Generated by the identity column, so a status newly built by the service has no id until it
     * is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Null when the saved state had no license.
     */
    @Basic
    @Column(name = "LicenseUuid")
    private String licenseUuid;

    /**
     * Persisted through the custom Hibernate type named below.
     */
    @Column(name = "LicenseInstallDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime licenseInstallDate;

    /**
     * Milliseconds worked under the license.
     */
    @Basic
    @Column(name = "WorkTime", nullable = false)
    private long workTime;
}
