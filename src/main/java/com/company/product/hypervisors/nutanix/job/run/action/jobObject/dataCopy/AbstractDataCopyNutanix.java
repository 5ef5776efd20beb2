package com.company.product.hypervisors.nutanix.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.settings.core.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractDataCopyNutanix extends AbstractDataCopy {

    @Autowired
    protected NutanixDiscoveryService nutanixDiscoveryService;

    @Autowired
    protected NutanixPluginDtoHelperService nutanixPluginDtoHelperService;

    @Autowired
    protected QuiescingService quiescingService;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Turns off retry for this data copy when the differential-mode step marked the run as
     * do-not-retry. The GetDifferentialModeResponse state must already be in the context, or this
     * fails on a null.
     */
    protected void prohibitRetryOnDifferentialError(JobObjectRunContext context, RunDataCopyResponse response)
    {
        GetDifferentialModeResponse diffResponse = context.getActionState(GetDifferentialModeResponse.class);
        if (diffResponse.isDoNotRetryAfterRun()) {
            alerter.l7info("nutanix.services.jobrunner.jo.action.data.copy.cbt.fail");
            response.setRetry(false);
        }
    }

    /**
     * Reads the root API behaviour from settings. NORMAL is passed as the default, and the value
     * is converted to NUTANIX_API_BEHAVIOR.
     */
    protected JobConstants.NUTANIX_API_BEHAVIOR getNutanixApiBehavior()
    {
        return settingsService.getEnumValue("system.nutanix.job.root.api.behavior",
                JobConstants.NUTANIX_API_BEHAVIOR.NORMAL, JobConstants.NUTANIX_API_BEHAVIOR.class);
    }
}
