/*
 * Stand-in for the VMware Cloud Director PluginImpl of the maker's plugin controller library,
 * which no registry serves. Its services need the maker's transporters and stand in as described
 * in AbstractPluginImpl.
 */
package com.nakivo.nbr.controller.vcloud;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin;
import com.nakivo.nbr.controller.AbstractPluginImpl;

public class PluginImpl extends AbstractPluginImpl implements VcloudPlugin, SupportsVolatileObjectProcessing {

	public PluginImpl() {
		super("VMware Cloud Director");
	}

	@Override
	public JobService getJobService() {
		return unavailable(JobService.class);
	}

	@Override
	public EsxManagementService getEsxManagementService() {
		return unavailable(EsxManagementService.class);
	}
}
