/*
 * JPA entity for one row of the TenantLicenses table, holding a tenant's license usage and
 * allocation counters, its license type and limit mode, a last-update time and a lazy link to the
 * owning Tenant. Hibernate reads and writes the fields directly, while Lombok supplies the getters
 * and chainable setters that callers use. Through TenantDataCollectModel it exposes its generated
 * id and a name that is always null.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.model;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.msptenantdata.core.model.TenantDataCollectModel;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access means Hibernate bypasses the Lombok setters when loading and saving, so logic added
 * to a setter would not run on load; chain = true makes each setter return this, allowing new
 * TenantLicenses().setUsedVms(3).setUsedSockets(2).
 */
@Entity
@Table(name = "TenantLicenses")
@Access(AccessType.FIELD)
@Accessors(chain = true)
public class TenantLicenses implements TenantDataCollectModel {
    /**
     * Property names for the tenant association, kept as constants so that query paths do not
     * repeat string literals.
     */
    public static final String TENANT_FIELD = "tenant";
    /**
     * The dotted form names a property reached through the tenant association rather than a column
     * of this table.
     */
    public static final String TENANT_UUID_FIELD = "tenant.uuid";
    /**
     * With IDENTITY the database assigns the key on insert, so id stays null until the entity is
     * persisted and flushed; only a setter is generated here because getId is written out below.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Setter
    private Long id;
    /**
     * Every counter is a boxed Integer or Long in a nullable column, so any of them can come back
     * null; unboxing one into an int without a null check throws NullPointerException.
     */
    @Basic
    @Column(name = "UsedWorkloads", nullable = true)
    @Getter
    @Setter
    private Integer usedWorkloads;
    @Basic
    @Column(name = "AllocatedWorkloads", nullable = true)
    @Getter
    @Setter
    private Integer allocatedWorkloads;
    @Basic
    @Column(name = "UsedM365Users", nullable = true)
    @Getter
    @Setter
    private Integer usedM365Users;
    @Basic
    @Column(name = "AllocatedM365Users", nullable = true)
    @Getter
    @Setter
    private Integer allocatedM365Users;
    @Basic
    @Column(name = "UsedSockets", nullable = true)
    @Getter
    @Setter
    private Integer usedSockets;
    @Basic
    @Column(name = "UsedVms", nullable = true)
    @Getter
    @Setter
    private Integer usedVms;
    @Basic
    @Column(name = "UsedEC2Instances", nullable = true)
    @Getter
    @Setter
    private Integer usedEC2Instances;
    @Basic
    @Column(name = "UsedPhysicalServers", nullable = true)
    @Getter
    @Setter
    private Integer usedPhysicalServers;
    @Basic
    @Column(name = "UsedPhysicalWorkstations", nullable = true)
    @Getter
    @Setter
    private Integer usedPhysicalWorkstations;
    @Basic
    @Column(name = "UsedOracleDatabases", nullable = true)
    @Getter
    @Setter
    private Integer usedOracleDatabases;
    /**
     * Long rather than Integer gives this size column a wider range than the count columns.
     */
    @Basic
    @Column(name = "UsedTotalNasSize", nullable = true)
    @Getter
    @Setter
    private Long usedTotalNasSize;
    @Basic
    @Column(name = "UsedVmsForMonitoring", nullable = true)
    @Getter
    @Setter
    private Integer usedVmsForMonitoring;
    @Basic
    @Column(name = "UsedSocketsForMonitoring", nullable = true)
    @Getter
    @Setter
    private Integer usedSocketsForMonitoring;
    @Basic
    @Column(name = "UsedSocketsForRtr", nullable = true)
    @Getter
    @Setter
    private Integer usedSocketsForRtr;
    @Basic
    @Column(name = "UsedVmsForRtr", nullable = true)
    @Getter
    @Setter
    private Integer usedVmsForRtr;
    @Basic
    @Column(name = "Allocated", nullable = true)
    @Getter
    @Setter
    private Integer allocated;
    @Basic
    @Column(name = "LicenseType", nullable = false)
    @Getter
    @Setter
    private LicensingConstants.TYPE licenseType;
    @Basic
    @Column(name = "AllocatedProtectedVms", nullable = true)
    @Getter
    @Setter
    private Integer allocatedProtectedVms;
    @Basic
    @Column(name = "AllocatedEc2Instances", nullable = true)
    @Getter
    @Setter
    private Integer allocatedEc2Instances;
    @Basic
    @Column(name = "AllocatedPhysicalServers", nullable = true)
    @Getter
    @Setter
    private Integer allocatedPhysicalServers;
    @Basic
    @Column(name = "AllocatedPhysicalWorkstations", nullable = true)
    @Getter
    @Setter
    private Integer allocatedPhysicalWorkstations;
    @Basic
    @Column(name = "AllocatedOracleDatabases", nullable = true)
    @Getter
    @Setter
    private Integer allocatedOracleDatabases;
    @Basic
    @Column(name = "AllocatedMonitoring", nullable = true)
    @Getter
    @Setter
    private Integer allocatedMonitoring;
    @Basic
    @Column(name = "AllocatedTotalNasSize", nullable = true)
    @Getter
    @Setter
    private Long allocatedTotalNasSize;
    @Basic
    @Column(name = "AllocatedWorkloadsForRtr", nullable = true)
    @Getter
    @Setter
    private Integer allocatedWorkloadsForRtr;
    @Basic
    @Column(name = "AllocatedProtectedVmsForRtr", nullable = true)
    @Getter
    @Setter
    private Integer allocatedProtectedVmsForRtr;
    /**
     * Same constraints as licenseType: it must be set before saving, and it is stored by ordinal,
     * so the order of the LIMIT_MODE constants must stay stable.
     */
    @Basic
    @Column(name = "LicensingLimitMode", nullable = false)
    @Getter
    @Setter
    private LicensingConstants.LIMIT_MODE licensingLimitMode;
    @Column(name = "UpdatedTime")
    @Getter
    @Setter
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updatedTime;
    /**
     * LAZY means the Tenant is fetched on first access, so reading it after the persistence
     * session has closed can raise a lazy-initialization error; the join column may be null,
     * leaving the row without a tenant.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TenantId", nullable = true)
    @Getter
    @Setter
    private Tenant tenant;

    /**
     * Satisfies TenantDataCollectModel; it returns null for an entity that has not been persisted
     * yet.
     */
    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // There is no name column, so this always returns null and callers of the interface must
        // allow for that.
        return null;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; appending tenant calls its toString, which can force the
        // lazy association to load, so logging this entity outside an open session may fail.
        return "TenantLicenses{" +
                "id=" + id +
                ", usedWorkloads=" + usedWorkloads +
                ", allocatedWorkloads=" + allocatedWorkloads +
                ", usedM365Users=" + usedM365Users +
                ", allocatedM365Users=" + allocatedM365Users +
                ", usedSockets=" + usedSockets +
                ", usedVms=" + usedVms +
                ", usedEC2Instances=" + usedEC2Instances +
                ", usedPhysicalServers=" + usedPhysicalServers +
                ", usedPhysicalWorkstations=" + usedPhysicalWorkstations +
                ", usedOracleDatabases=" + usedOracleDatabases +
                ", usedTotalNasSize=" + usedTotalNasSize +
                ", usedVmsForMonitoring=" + usedVmsForMonitoring +
                ", usedSocketsForMonitoring=" + usedSocketsForMonitoring +
                ", usedSocketsForRtr=" + usedSocketsForRtr +
                ", usedVmsForRtr=" + usedVmsForRtr +
                ", allocated=" + allocated +
                ", licenseType=" + licenseType +
                ", allocatedProtectedVms=" + allocatedProtectedVms +
                ", allocatedEc2Instances=" + allocatedEc2Instances +
                ", allocatedPhysicalServers=" + allocatedPhysicalServers +
                ", allocatedPhysicalWorkstations=" + allocatedPhysicalWorkstations +
                ", allocatedOracleDatabases=" + allocatedOracleDatabases +
                ", allocatedMonitoring=" + allocatedMonitoring +
                ", allocatedTotalNasSize=" + allocatedTotalNasSize +
                ", allocatedWorkloadsForRtr=" + allocatedWorkloadsForRtr +
                ", allocatedProtectedVmsForRtr=" + allocatedProtectedVmsForRtr +
                ", licensingLimitMode=" + licensingLimitMode +
                ", updatedTime=" + updatedTime +
                ", tenant=" + tenant +
                '}';
    }
}
