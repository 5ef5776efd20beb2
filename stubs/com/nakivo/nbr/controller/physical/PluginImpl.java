/*
 * Stand-in for the physical machine PluginImpl of the maker's plugin controller library, which no
 * registry serves. Its services need the maker's transporters and stand in as described in
 * AbstractPluginImpl.
 */
package com.nakivo.nbr.controller.physical;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.nakivo.nbr.controller.AbstractPluginImpl;

public class PluginImpl extends AbstractPluginImpl implements SupportsJobExecution, SupportsVolatileObjectProcessing {

	public PluginImpl() {
		super("physical machine");
	}

	@Override
	public JobService getJobService() {
		return unavailable(JobService.class);
	}
}
