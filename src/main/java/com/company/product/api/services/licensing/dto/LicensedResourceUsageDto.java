/*
 * Holds the usage lists as plain mutable properties, with accessors, equals, hashCode and toString
 * generated by Lombok. The all-arguments constructor takes the fields in declaration order, so
 * reordering or inserting a field changes its parameter list for every caller.
 */
package com.company.product.api.services.licensing.dto;

import java.util.Collection;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Names of the licensed resources in use: hosts, tenant hosts, VMs and the other counted
 * resources, also for real-time replication and monitoring.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LicensedResourceUsageDto {

    private Collection<String> usedHosts;

    private Collection<String> usedTenantHosts;

    /**
     * Maps a string key to an integer count; the Rtr and Monitoring maps below have the same
     * shape.
     */
    private Map<String, Integer> usedHostsTotalInfo;

    private Collection<String> usedVms;

    private Collection<String> usedEc2Instances;

    private Collection<String> usedPhysicalServers;

    private Collection<String> usedPhysicalWorkstations;

    private Collection<String> usedOffice365Users;

    private Collection<String> usedOracleDatabases;

    private Collection<String> usedTotalNasSize;

    private Collection<String> usedHostsForRtr;

    private Collection<String> usedTenantHostsForRtr;

    private Collection<String> usedVmsForRtr;

    private Map<String, Integer> usedHostsTotalInfoForRtr;

    private Collection<String> usedHostsForMonitoring;

    private Collection<String> usedTenantHostsForMonitoring;

    private Collection<String> usedVmsForMonitoring;

    private Map<String, Integer> usedHostsTotalInfoForMonitoring;
}
