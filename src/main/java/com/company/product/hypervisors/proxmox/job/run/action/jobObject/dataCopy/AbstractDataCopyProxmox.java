/*
 * Base class for Proxmox data-copy actions. It gives subclasses injected discovery, DTO-helper,
 * quiescing and settings services, plus two helpers. One helper turns off retry when the
 * differential-mode state recorded earlier in the job-object context asks for that. The other
 * reads the configured Proxmox API behavior from settings.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.settings.core.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractDataCopyProxmox extends AbstractDataCopy {

    @Autowired
    protected ProxmoxDiscoveryService proxmoxDiscoveryService;

    @Autowired
    protected ProxmoxPluginDtoHelperService proxmoxPluginDtoHelperService;

    @Autowired
    protected QuiescingService quiescingService;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Reads the GetDifferentialModeResponse that an earlier action stored in the context, so that
     * state must be present. When it flags do-not-retry, an info alert is logged and retry is
     * cleared on the given response.
     */
    protected void prohibitRetryOnDifferentialError(JobObjectRunContext context, RunDataCopyResponse response)
    {
        GetDifferentialModeResponse diffResponse = context.getActionState(GetDifferentialModeResponse.class);
        if (diffResponse.isDoNotRetryAfterRun()) {
            alerter.l7info("proxmox.services.jobrunner.jo.action.data.copy.cbt.fail");
            response.setRetry(false);
        }
    }

    protected JobConstants.PROXMOX_API_BEHAVIOR getProxmoxApiBehavior()
    {
        // NORMAL is passed as the default, and the enum class is passed so the stored setting is
        // converted to a PROXMOX_API_BEHAVIOR constant.
        return settingsService.getEnumValue("system.proxmox.job.root.api.behavior",
                JobConstants.PROXMOX_API_BEHAVIOR.NORMAL, JobConstants.PROXMOX_API_BEHAVIOR.class);
    }
}
