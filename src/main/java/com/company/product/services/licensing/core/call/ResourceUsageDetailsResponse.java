/*
 * Immutable carrier of the resources in use, as collections of identifiers per resource category,
 * split into three groups: the base fields, the ForRtr fields and the ForMonitoring fields. Lombok
 * generates the all-args constructor in field order, the getters, equals, hashCode and toString,
 * while @NonFinal leaves the class open to subclasses.
 */
package com.company.product.services.licensing.core.call;

import java.util.Collection;
import java.util.Map;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class ResourceUsageDetailsResponse {
    Collection<String> usedHosts;
    Collection<String> usedTenantHosts;
    Collection<String> usedVms;
    Collection<String> usedEc2Instances;
    Collection<String> usedPhysicalServers;
    Collection<String> usedPhysicalWorkstations;
    Collection<String> usedOffice365Users;
    Collection<String> usedOracleDatabases;
    Collection<String> usedTotalNasSize;
    /**
     * Per-key integer totals that sit beside the host collections; the generated constructor
     * stores the map as passed.
     */
    Map<String, Integer> usedHostsTotalInfo;

    Collection<String> usedHostsForRtr;
    Collection<String> usedTenantHostsForRtr;
    Collection<String> usedVmsForRtr;
    Map<String, Integer> usedHostsTotalInfoForRtr;

    Collection<String> usedHostsForMonitoring;
    Collection<String> usedTenantHostsForMonitoring;
    Collection<String> usedVmsForMonitoring;
    Map<String, Integer> usedHostsTotalInfoForMonitoring;
}
