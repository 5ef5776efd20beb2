/*
 * Maps one row of Tenants together with its one-to-one detail rows (state, alarm stats, license
 * allocation, inventory reference and remote connection info) and its labels, transporters and
 * repositories. The detail rows cascade with the tenant and are deleted when replaced or cleared,
 * so each belongs to one tenant. Edits go into the Desired fields and become current only through
 * applyEditChanges, which also forwards to the license allocation; rollbackEditChanges undoes a
 * pending edit the same way. isEnabled reads the state row, and toString stays clear of the
 * associations.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A tenant of the master: a local tenant with a database of its own, or a remote tenant, a
 * standalone installation that the master reaches through an MSP connection.
 *
 * <p>The contact values come in pairs: the desired value is what was last asked for, the plain one
 * what the tenant runs with. applyEditChanges makes the desired values current once the tenant was
 * updated; rollbackEditChanges drops desired values that could not be applied. The license
 * allocation follows the same rule.
 */
@Entity
@Table(name = "Tenants")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Tenant implements Identifiable {

    /**
     * Stored by ordinal (see TenantService.getTenantUuids), so new values may only be appended.
     */
    public enum TYPE {
        LOCAL_TENANT,
        REMOTE_TENANT
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The column is declared non-null and unique, and nothing in this class assigns it, so the
     * caller sets it before the first save.
     */
    @Basic
    @Column(name = "Uuid", nullable = false, unique = true)
    private String uuid;

    /**
     * New tenants default to LOCAL_TENANT; isRemoteTenant compares against this field alone.
     */
    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type = TYPE.LOCAL_TENANT;

    /**
     * Each contact field pairs with a Desired twin, and only applyEditChanges moves the twin into
     * the plain field.
     */
    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "NameDesired")
    private String nameDesired;

    @Basic
    @Column(name = "Email")
    private String email;

    @Basic
    @Column(name = "EmailDesired")
    private String emailDesired;

    @Basic
    @Column(name = "Phone")
    private String phone;

    @Basic
    @Column(name = "PhoneDesired")
    private String phoneDesired;

    @Basic
    @Column(name = "Website")
    private String website;

    @Basic
    @Column(name = "WebsiteDesired")
    private String websiteDesired;

    @Basic
    @Column(name = "Address", length = 1024)
    private String address;

    @Basic
    @Column(name = "AddressDesired", length = 1024)
    private String addressDesired;

    /**
     * The file name of the tenant's logo in the tenant's data folder, or null.
     */
    @Basic
    @Column(name = "Logo")
    private String logo;

    @Basic
    @Column(name = "ShowName")
    private Boolean showName = Boolean.FALSE;

    @Basic
    @Column(name = "ShowNameDesired")
    private Boolean showNameDesired = Boolean.FALSE;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * CascadeType.ALL with orphanRemoval means saving or deleting the tenant does the same to this
     * row, and setting the field to another object or to null deletes the old row; the same holds
     * for the other one-to-one fields below. Eager fetching loads it with every tenant, so
     * isEnabled can read it without a further query.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "StateInfoId")
    private StateInfo stateInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "StatsInfoId")
    private StatsInfo statsInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "LicenseAllocationInfoId")
    private LicenseAllocationInfo licenseAllocationInfo;

    /**
     * The only lazy one-to-one here: reading its content after the session that loaded the tenant
     * has closed can raise Hibernate's LazyInitializationException.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "TenantInventoryReferenceId")
    private TenantInventoryReference tenantInventoryReference;

    /**
     * Set for a remote tenant once its standalone installation connected to the master.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "RemoteTenantInfoId")
    private RemoteTenantInfo remoteTenantInfo;

    /**
     * The Position column stores list order, so the order labels are put in survives a reload;
     * labels are shared rows, and removing one from the list only deletes its join row.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "TenantLabels", joinColumns = @JoinColumn(name = "TenantId"),
            inverseJoinColumns = @JoinColumn(name = "LabelId"))
    @OrderColumn(name = "Position")
    private List<Label> labels = new ArrayList<>();

    /**
     * The master's transporters assigned to the tenant.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "TenantTransporterHosts", joinColumns = @JoinColumn(name = "TenantId"),
            inverseJoinColumns = @JoinColumn(name = "TransporterHostId"))
    private List<TransporterHost> transporterHosts = new ArrayList<>();

    /**
     * The master's backup repositories assigned to the tenant.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "TenantBackupRepositories", joinColumns = @JoinColumn(name = "TenantId"),
            inverseJoinColumns = @JoinColumn(name = "BackupRepositoryId"))
    private List<BackupRepository> backupRepositories = new ArrayList<>();

    public boolean isRemoteTenant() {
        return TYPE.REMOTE_TENANT == type;
    }

    /**
     * False both when the tenant has no state row and when its enabled flag is null or false;
     * Boolean.TRUE.equals avoids unboxing a null.
     */
    public boolean isEnabled() {
        return stateInfo != null && Boolean.TRUE.equals(stateInfo.getEnabled());
    }

    /**
     * Makes the desired values current.
     */
    public Tenant applyEditChanges() {
        // The plain values are overwritten even with null, so a null nameDesired clears name; logo
        // has no twin and is not touched.
        name = nameDesired;
        email = emailDesired;
        phone = phoneDesired;
        website = websiteDesired;
        address = addressDesired;
        showName = showNameDesired;
        // A tenant without a license row skips this step instead of failing on null.
        if (licenseAllocationInfo != null) {
            licenseAllocationInfo.applyEditChanges();
        }
        return this;
    }

    /**
     * Drops the desired values that were not applied.
     */
    public Tenant rollbackEditChanges() {
        // Copies in the other direction, so afterwards every pair is equal again and a later
        // applyEditChanges changes nothing.
        nameDesired = name;
        emailDesired = email;
        phoneDesired = phone;
        websiteDesired = website;
        addressDesired = address;
        showNameDesired = showName;
        if (licenseAllocationInfo != null) {
            licenseAllocationInfo.rollbackEditChanges();
        }
        return this;
    }

    @Override
    public String toString() {
        // Uses only id, uuid, name and type, so printing a tenant never touches a lazy association
        // or the eager lists.
        return "Tenant{id=" + id + ", uuid='" + uuid + "', name='" + name + "', type=" + type + '}';
    }
}
