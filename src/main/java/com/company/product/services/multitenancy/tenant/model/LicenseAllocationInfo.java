/*
 * Keeps a pair of counters per license unit type for one tenant: the allocation in force and the
 * one most recently asked for. A change is first written into the desired fields. hasChanges tells
 * whether any pair differs. applyEditChanges copies desired into current once the tenant took the
 * change, and rollbackEditChanges copies current back over desired when it did not. Every counter
 * starts at zero, so a fresh row reports no changes; the entity sits in Hibernate's read-write
 * second-level cache, and every mutator returns this for chaining.
 */
package com.company.product.services.multitenancy.tenant.model;

import java.util.Objects;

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
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The license units that the master allocated to a tenant, per unit type: the allocation in force
 * and the desired one, which takes over once the tenant was updated with it.
 */
@Entity
@Table(name = "TenantLicenseAllocationInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class LicenseAllocationInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The plain counter is what the tenant currently runs with; its Desired twin below is only a
     * request until applyEditChanges copies it over.
     */
    @Basic
    @Column(name = "Allocated")
    private Integer allocated = 0;

    @Basic
    @Column(name = "AllocatedDesired")
    private Integer allocatedDesired = 0;

    @Basic
    @Column(name = "AllocatedForRtr")
    private Integer allocatedForRtr = 0;

    @Basic
    @Column(name = "AllocatedForRtrDesired")
    private Integer allocatedForRtrDesired = 0;

    @Basic
    @Column(name = "AllocatedForMonitoring")
    private Integer allocatedForMonitoring = 0;

    @Basic
    @Column(name = "AllocatedForMonitoringDesired")
    private Integer allocatedForMonitoringDesired = 0;

    @Basic
    @Column(name = "AllocatedProtectedVms")
    private Integer allocatedProtectedVms = 0;

    @Basic
    @Column(name = "AllocatedProtectedVmsDesired")
    private Integer allocatedProtectedVmsDesired = 0;

    @Basic
    @Column(name = "AllocatedProtectedVmsForRtr")
    private Integer allocatedProtectedVmsForRtr = 0;

    @Basic
    @Column(name = "AllocatedProtectedVmsForRtrDesired")
    private Integer allocatedProtectedVmsForRtrDesired = 0;

    @Basic
    @Column(name = "AllocatedEc2Instances")
    private Integer allocatedEc2Instances = 0;

    @Basic
    @Column(name = "AllocatedEc2InstancesDesired")
    private Integer allocatedEc2InstancesDesired = 0;

    @Basic
    @Column(name = "AllocatedPhysicalServers")
    private Integer allocatedPhysicalServers = 0;

    @Basic
    @Column(name = "AllocatedPhysicalServersDesired")
    private Integer allocatedPhysicalServersDesired = 0;

    @Basic
    @Column(name = "AllocatedPhysicalWorkstations")
    private Integer allocatedPhysicalWorkstations = 0;

    @Basic
    @Column(name = "AllocatedPhysicalWorkstationsDesired")
    private Integer allocatedPhysicalWorkstationsDesired = 0;

    @Basic
    @Column(name = "AllocatedOffice365Users")
    private Integer allocatedOffice365Users = 0;

    @Basic
    @Column(name = "AllocatedOffice365UsersDesired")
    private Integer allocatedOffice365UsersDesired = 0;

    @Basic
    @Column(name = "AllocatedOracleDatabases")
    private Integer allocatedOracleDatabases = 0;

    @Basic
    @Column(name = "AllocatedOracleDatabasesDesired")
    private Integer allocatedOracleDatabasesDesired = 0;

    /**
     * The NAS size pair is Long, unlike every other counter here, and both halves start at 0L.
     */
    @Basic
    @Column(name = "AllocatedTotalNasSize")
    private Long allocatedTotalNasSize = 0L;

    @Basic
    @Column(name = "AllocatedTotalNasSizeDesired")
    private Long allocatedTotalNasSizeDesired = 0L;

    /**
     * The VMs that the tenant's monitoring uses; counted, not asked for, so it has no desired value.
     */
    @Basic
    @Column(name = "AllocatedMonitoredVms")
    private Integer allocatedMonitoredVms = 0;

    /**
     * Copies all eleven desired values into their current fields, one line per unit type;
     * allocatedMonitoredVms has no desired twin and is left as it was. Example: allocated 5 and
     * allocatedDesired 8 both become 8, and hasChanges then returns false.
     */
    public LicenseAllocationInfo applyEditChanges() {
        allocated = allocatedDesired;
        allocatedForRtr = allocatedForRtrDesired;
        allocatedForMonitoring = allocatedForMonitoringDesired;
        allocatedProtectedVms = allocatedProtectedVmsDesired;
        allocatedProtectedVmsForRtr = allocatedProtectedVmsForRtrDesired;
        allocatedEc2Instances = allocatedEc2InstancesDesired;
        allocatedPhysicalServers = allocatedPhysicalServersDesired;
        allocatedPhysicalWorkstations = allocatedPhysicalWorkstationsDesired;
        allocatedOffice365Users = allocatedOffice365UsersDesired;
        allocatedOracleDatabases = allocatedOracleDatabasesDesired;
        allocatedTotalNasSize = allocatedTotalNasSizeDesired;
        return this;
    }

    /**
     * The reverse copy: each current value overwrites its desired twin, so a request that was
     * never applied is forgotten; with allocated 5 and allocatedDesired 8 both end at 5. A unit
     * type added to the class needs a line here, in applyEditChanges and in hasChanges, or its
     * pair drifts apart.
     */
    public LicenseAllocationInfo rollbackEditChanges() {
        allocatedDesired = allocated;
        allocatedForRtrDesired = allocatedForRtr;
        allocatedForMonitoringDesired = allocatedForMonitoring;
        allocatedProtectedVmsDesired = allocatedProtectedVms;
        allocatedProtectedVmsForRtrDesired = allocatedProtectedVmsForRtr;
        allocatedEc2InstancesDesired = allocatedEc2Instances;
        allocatedPhysicalServersDesired = allocatedPhysicalServers;
        allocatedPhysicalWorkstationsDesired = allocatedPhysicalWorkstations;
        allocatedOffice365UsersDesired = allocatedOffice365Users;
        allocatedOracleDatabasesDesired = allocatedOracleDatabases;
        allocatedTotalNasSizeDesired = allocatedTotalNasSize;
        return this;
    }

    /**
     * Whether a desired value differs from the one allocated, so the allocation is to be
     * changed.
     */
    public boolean hasChanges() {
        // Objects.equals compares the boxed numbers by value and treats two nulls as equal, so a
        // pair that is null on both sides counts as unchanged; comparing with == would test
        // identity and could report large equal values as changed. allocatedMonitoredVms takes no
        // part, and the first differing pair ends the check.
        return !Objects.equals(allocated, allocatedDesired)
                || !Objects.equals(allocatedForRtr, allocatedForRtrDesired)
                || !Objects.equals(allocatedForMonitoring, allocatedForMonitoringDesired)
                || !Objects.equals(allocatedProtectedVms, allocatedProtectedVmsDesired)
                || !Objects.equals(allocatedProtectedVmsForRtr, allocatedProtectedVmsForRtrDesired)
                || !Objects.equals(allocatedEc2Instances, allocatedEc2InstancesDesired)
                || !Objects.equals(allocatedPhysicalServers, allocatedPhysicalServersDesired)
                || !Objects.equals(allocatedPhysicalWorkstations, allocatedPhysicalWorkstationsDesired)
                || !Objects.equals(allocatedOffice365Users, allocatedOffice365UsersDesired)
                || !Objects.equals(allocatedOracleDatabases, allocatedOracleDatabasesDesired)
                || !Objects.equals(allocatedTotalNasSize, allocatedTotalNasSizeDesired);
    }
}
