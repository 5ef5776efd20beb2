/*
 * Reports resource usage as string collections per resource kind, with separate groups for RTR and
 * monitoring. Every field is final, so @Data generates a fifteen-argument constructor in
 * declaration order, and swapping two adjacent arguments still compiles.
 */
package com.company.product.services.licensing.allocation.call;

import java.util.Collection;

import lombok.Data;

@Data
public class ResourceUsageResponse {
	private final Collection<String> usedTenantHosts;
	private final Collection<String> usedHosts;
	private final Collection<String> usedVms;
	private final Collection<String> usedEc2Instances;
	private final Collection<String> usedPhysicalServers;
	private final Collection<String> usedPhysicalWorkstations;
	private final Collection<String> usedOffice365Users;
	private final Collection<String> usedOracleDatabases;
	private final Collection<String> usedTotalNasSize;

	/**
	 * These are the host and VM categories above, counted again for RTR.
	 */
	private final Collection<String> usedTenantHostsForRtr;
	private final Collection<String> usedHostsForRtr;
	private final Collection<String> usedVmsForRtr;

	/**
	 * These are the same three categories, counted for monitoring.
	 */
	private final Collection<String> usedTenantHostsForMonitoring;
	private final Collection<String> usedHostsForMonitoring;
	private final Collection<String> usedVmsForMonitoring;
}
