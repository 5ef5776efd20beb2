/*
 * Shared base for VMware data-copy actions that injects discovery, plugin DTO helper, transporter
 * VM resolver and settings services for subclasses to use. It also gives two helpers: one turns
 * off retry of a data-copy response when the differential-mode state says not to retry after a
 * run, and one reads the system setting for skipping the outdated VMware tools check.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareTransporterVmResolver;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.settings.core.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractDataCopyVmware extends AbstractDataCopy {
	@Autowired
	protected VmwareDiscoveryService vmwareDiscoveryService;
	@Autowired
	protected VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
	@Autowired
	protected VmwareTransporterVmResolver vmwareTransporterVmResolver;
	@Autowired
	@Qualifier("SettingsService")
	protected SettingsService settingsService;

	protected void prohibitRetryOnDifferentialError(JobObjectRunContext context, RunDataCopyResponse response) {
		// The differential-mode state is read from the job object context and dereferenced at
		// once, so it has to be stored there before this is called.
		GetDifferentialModeResponse differentialModeResponse = context.getActionState(GetDifferentialModeResponse.class);

		if (differentialModeResponse.isDoNotRetryAfterRun()) {
			alerter.l7info("vmware.services.jobrunner.jo.action.data.copy.cbt.fail");
			// Retry is cleared only when the flag is set; otherwise the response's retry value is
			// left as it was.
			response.setRetry(false);
		}
	}

	protected boolean isSkipVmwareToolOutdatedCheck() {
		// Falls back to false when the setting is absent, so the tools check runs by default.
		return settingsService.getBooleanValue("system.vmware.skip.outdated.tools.checking", false);
	}
}
