/*
 * JPA entity for one AD domain: its connection settings, the stored bind account and the groups
 * allowed to log in. It also keeps the domain's lifecycle state, its license flag and the outcome
 * and alert of the last connection. The base AD service reads domainName, preferredDc, useLdaps,
 * userName and password to bind, and writes connectionState, alert and updated after each attempt.
 * The entity is cached by Hibernate in read-write mode.
 */
package com.company.product.services.security.ad.addomain.core.model;

import com.company.product.constants.CommonConstants;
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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An Active Directory domain whose users may log in. Only one domain is ENABLED at a time; a
 * removed domain stays DELETED until its AD groups are gone.
 */
@Entity
@Table(name = CommonConstants.TABLE_AD_DOMAIN)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class ADDomain implements Identifiable {

    /**
     * Stored by ordinal, so constants may only be appended.
     */
    public enum STATE {
        ENABLED,
        DISABLED,
        DELETED
    }

    /**
     * Outcome of the last connection test: NONE when none ran (or the domain is disabled).
     */
    public enum CONNECTION_STATE {
        /**
         * connectionState may be null in the column; NONE is the explicit "no result" value.
         */
        NONE,
        CONNECTED,
        DISCONNECTED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "DomainName", nullable = false)
    private String domainName;

    /**
     * Optional. openConnection passes it with domainName and useLdaps to getLdapServer to pick the
     * server.
     */
    @Basic
    @Column(name = "PreferredDc")
    private String preferredDc;

    @Basic
    @Column(name = "UserName", nullable = false)
    private String userName;

    /**
     * Stored through a custom Hibernate type, not as a plain string.
     */
    @Basic
    @Column(name = "Password")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    /**
     * Passed to getLdapServer when the server is chosen.
     */
    @Basic
    @Column(name = "UseLdaps", nullable = false)
    private boolean useLdaps;

    /**
     * The groups whose members may log in, as the administrator typed them (comma separated);
     * empty means every group.
     */
    @Basic
    @Column(name = "IntegratedGroups", columnDefinition = "VARCHAR(4096)")
    private String integratedGroups;

    @Basic
    @Column(name = "RefreshInMinutes", nullable = false)
    private int refreshInMinutes;

    /**
     * DELETED is a lifecycle state here, unlike ADGroup, which also has a separate isDeleted flag.
     */
    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * Set to CONNECTED or DISCONNECTED by updateAdDomainConnectionStateAndAlert, together with
     * alert.
     */
    @Basic
    @Column(name = "ConnectionState")
    private CONNECTION_STATE connectionState;

    /**
     * Why the last connection test failed; null when it passed.
     */
    @Basic
    @Column(name = "Alert", columnDefinition = "VARCHAR(4096)")
    private String alert;

    /**
     * Set while the installed license does not allow what this item needs; the item is disabled
     * for that reason and enabled again when a license allows it.
     */
    @Basic
    @Column(name = "IsDisabledByUnsupportedLicense", nullable = false)
    private Boolean isDisabledByUnsupportedLicense = false;

    /**
     * Both time columns are mapped through a custom Hibernate type rather than a database date
     * type.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * True only for DISABLED, so a DELETED domain is not reported as disabled.
     */
    public boolean isDisabled() {
        return state == STATE.DISABLED;
    }

    /**
     * A null column value reads as false.
     */
    public Boolean getDisabledByUnsupportedLicense() {
        return Boolean.TRUE.equals(isDisabledByUnsupportedLicense);
    }

    /**
     * Written by hand because the field is named isDisabledByUnsupportedLicense; it returns this
     * for chaining.
     */
    public ADDomain setDisabledByUnsupportedLicense(Boolean disabledByUnsupportedLicense) {
        this.isDisabledByUnsupportedLicense = disabledByUnsupportedLicense;
        return this;
    }

    @Override
    public String toString() {
        // Prints only id, domainName, preferredDc and state, so the bind account and password
        // never appear in logs.
        return "ADDomain{id=" + id + ", domainName=" + domainName + ", preferredDc=" + preferredDc + ", state=" + state + '}';
    }
}
