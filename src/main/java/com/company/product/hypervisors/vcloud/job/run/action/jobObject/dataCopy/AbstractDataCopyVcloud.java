/*
 * Shared base for vCloud data copy actions. Subclasses use the injected protected fields for
 * discovery, plugin DTOs, transporter VM resolution and settings. They also get two helpers.
 * prohibitRetryOnDifferentialError reads the differential-mode response that an earlier step left
 * in the run context and can only ever clear the retry flag on a data copy response.
 * isSkipVmwareToolOutdatedCheck reads one boolean setting.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.vcloud.discovery.core.VcloudDiscoveryService;
import com.company.product.hypervisors.vcloud.job.run.action.dataCopy.VcloudTransporterVmResolver;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.settings.core.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for vCloud data copy actions. It gives subclasses the discovery, plugin DTO helper,
 * transporter VM resolver and settings beans.
 */
public abstract class AbstractDataCopyVcloud extends AbstractDataCopy {

    @Autowired
    protected VcloudDiscoveryService vcloudDiscoveryService;

    @Autowired
    protected VcloudPluginDtoHelperService vcloudPluginDtoHelperService;

    @Autowired
    protected VcloudTransporterVmResolver vcloudTransporterVmResolver;

    /**
     * The qualifier selects the bean named SettingsService, so another SettingsService bean in the
     * context cannot make this injection ambiguous.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Turns off retry for this data copy when the differential-mode step marked the run as
     * do-not-retry. The GetDifferentialModeResponse state must already be in the context.
     */
    protected void prohibitRetryOnDifferentialError(JobObjectRunContext context, RunDataCopyResponse response) {
        // The state is looked up by class, so this is the GetDifferentialModeResponse that the
        // differential selection action stored in this same job object context.
        GetDifferentialModeResponse differentialModeResponse = context.getActionState(GetDifferentialModeResponse.class);
        if (differentialModeResponse.isDoNotRetryAfterRun()) {
            alerter.l7info("vcloud.services.jobrunner.jo.action.data.copy.cbt.fail");
            // Retry is only ever switched off here; when the flag is false, the response keeps
            // whatever retry value the caller gave it.
            response.setRetry(false);
        }
    }

    /**
     * Whether the check for outdated guest tools is skipped; by default it runs.
     */
    protected boolean isSkipVmwareToolOutdatedCheck() {
        // A missing key yields the default false, so the outdated-tools check runs unless the
        // setting is explicitly true.
        return settingsService.getBooleanValue("system.vmware.skip.outdated.tools.checking", false);
    }
}
