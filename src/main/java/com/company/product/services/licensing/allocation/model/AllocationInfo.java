/*
 * Immutable value holding unit counts per type. The constructor turns every null into zero, so
 * each getter returns a non-null number. For the same reason, the Lombok equals treats a null
 * argument and a zero argument alike. getAllocatedWorkloads merges several counts into one
 * workload figure. The RTR and monitoring getters return their single stored count unchanged.
 * Lombok generates the getters, toString and equals/hashCode over all eleven fields.
 */
package com.company.product.services.licensing.allocation.model;

import com.company.product.api.licensing.LicensingUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * License units allocated to a tenant (or in use, or left), per unit type. Null counts are taken
 * as zero.
 */
@Getter
@ToString
@EqualsAndHashCode
public class AllocationInfo {

    /**
     * The unit types that a license limits. For a socket license "allocated" counts sockets, for
     * a VM license VMs; a workload license counts every kind of protected item as workloads.
     */
    public enum UNIT_TYPE {
        SOCKET,
        VM,
        WORKLOAD,
        EC2_INSTANCES,
        ORACLE_DATABASES,
        PHYSICAL_SERVERS,
        PHYSICAL_WORKSTATIONS,
        OFFICE365_USERS,
        SOCKET_FOR_RTR,
        VM_FOR_RTR,
        WORKLOAD_FOR_RTR,
        TOTAL_NAS_SIZE,
        SOCKET_FOR_MONITORING,
        WORKLOAD_FOR_MONITORING,
        VM_FOR_MONITORING
    }

    /**
     * The main unit count. getAllocatedWorkloads adds it in one to one, as VMs.
     */
    private final Integer allocated;
    /**
     * Kept apart from the workload figure: getAllocatedWorkloads does not add it.
     */
    private final Integer allocatedProtectedVms;
    private final Integer allocatedEc2Instances;
    private final Integer allocatedPhysicalServers;
    private final Integer allocatedPhysicalWorkstations;
    private final Integer allocatedOffice365Users;
    private final Integer allocatedOracleDatabases;
    /**
     * The only Long field. The NAS size is held in 64 bits and is turned into workloads only
     * inside getAllocatedWorkloads.
     */
    private final Long allocatedTotalNasSize;
    private final Integer allocatedForRtr;
    private final Integer allocatedProtectedVmsForRtr;
    private final Integer allocatedForMonitoring;

    /**
     * Arguments follow the field order. Swapping two Integer arguments compiles silently, so
     * callers must keep the order.
     */
    public AllocationInfo(Integer allocated, Integer allocatedProtectedVms, Integer allocatedEc2Instances,
                          Integer allocatedPhysicalServers, Integer allocatedPhysicalWorkstations,
                          Integer allocatedOffice365Users, Integer allocatedOracleDatabases, Long allocatedTotalNasSize,
                          Integer allocatedForRtr, Integer allocatedProtectedVmsForRtr, Integer allocatedForMonitoring) {
        this.allocated = zero(allocated);
        this.allocatedProtectedVms = zero(allocatedProtectedVms);
        this.allocatedEc2Instances = zero(allocatedEc2Instances);
        this.allocatedPhysicalServers = zero(allocatedPhysicalServers);
        this.allocatedPhysicalWorkstations = zero(allocatedPhysicalWorkstations);
        this.allocatedOffice365Users = zero(allocatedOffice365Users);
        this.allocatedOracleDatabases = zero(allocatedOracleDatabases);
        // Handled inline because zero() accepts only Integer. A null NAS size becomes 0L.
        this.allocatedTotalNasSize = allocatedTotalNasSize == null ? 0L : allocatedTotalNasSize;
        this.allocatedForRtr = zero(allocatedForRtr);
        this.allocatedProtectedVmsForRtr = zero(allocatedProtectedVmsForRtr);
        this.allocatedForMonitoring = zero(allocatedForMonitoring);
    }

    /**
     * Shared by every Integer field, so the arithmetic later in the class never unboxes a null.
     */
    private static Integer zero(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * The units as workloads: the VMs, EC2 instances, physical servers and Oracle databases one
     * each, the physical workstations and the NAS data converted, rounded up. For example 10 VMs,
     * 2 servers and 4 workstations (3 a workload) are 14 workloads.
     */
    public Integer getAllocatedWorkloads() {
        // Every field is non-null after the constructor, so unboxing here cannot throw. Protected
        // VMs, RTR and monitoring counts take no part in this sum.
        return allocated + allocatedEc2Instances + allocatedPhysicalServers + allocatedOracleDatabases
                + LicensingUtils.convertPhysicalWorkstationsToWorkloads(allocatedPhysicalWorkstations)
                + LicensingUtils.convertNasToWorkloads(allocatedTotalNasSize, true);
    }

    /**
     * Returns the stored RTR count as it is, with none of the conversion that
     * getAllocatedWorkloads applies.
     */
    public Integer getAllocatedWorkloadsForRtr() {
        return allocatedForRtr;
    }

    /**
     * Returns the monitoring count unchanged. This is zero when the constructor received null.
     */
    public Integer getAllocatedWorkloadsForMonitoring() {
        return allocatedForMonitoring;
    }
}
