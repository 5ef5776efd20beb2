/*
 * Stand-in for the Proxmox VE PluginImpl of the maker's plugin controller library, which no
 * registry serves. Its services need the maker's transporters and stand in as described in
 * AbstractPluginImpl.
 */
package com.nakivo.nbr.controller.proxmox;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.plugins.proxmox.plugin.ProxmoxPlugin;
import com.nakivo.nbr.controller.AbstractPluginImpl;

public class PluginImpl extends AbstractPluginImpl implements ProxmoxPlugin, SupportsVolatileObjectProcessing {

	public PluginImpl() {
		super("Proxmox VE");
	}

	@Override
	public JobService getJobService() {
		return unavailable(JobService.class);
	}
}
