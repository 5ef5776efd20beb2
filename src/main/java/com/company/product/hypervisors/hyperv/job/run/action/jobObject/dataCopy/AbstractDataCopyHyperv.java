package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.settings.core.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractDataCopyHyperv extends AbstractDataCopy {

    @Autowired
    protected HypervDiscoveryService hypervDiscoveryService;

    @Autowired
    protected HypervPluginDtoHelperService hypervPluginDtoHelperService;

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
            alerter.l7info("hyperv.services.jobrunner.jo.action.data.copy.cbt.fail");
            response.setRetry(false);
        }
    }

    /**
     * Reads the root API behaviour from settings. NORMAL is passed as the default, and the value
     * is converted to HYPERV_API_BEHAVIOR.
     */
    protected JobConstants.HYPERV_API_BEHAVIOR getHypervApiBehavior()
    {
        return settingsService.getEnumValue("system.hyperv.job.root.api.behavior",
                JobConstants.HYPERV_API_BEHAVIOR.NORMAL, JobConstants.HYPERV_API_BEHAVIOR.class);
    }
}
