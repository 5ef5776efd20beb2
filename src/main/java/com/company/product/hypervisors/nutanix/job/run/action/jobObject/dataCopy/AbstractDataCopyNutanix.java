/*
 * Base for Nutanix data-copy actions. It extends the shared data copy and gives subclasses
 * injected Nutanix discovery, plugin DTO helper and quiescing services. It adds one helper that
 * reads the differential-mode step's result from the job-object run context. If that step marked
 * the run as not retryable, the helper emits an info alert through the inherited alerter and
 * clears the retry flag on the data-copy response. Subclasses call the helper on a response they
 * have built, and the differential-mode state must already be stored for it to work.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDataCopyNutanix extends AbstractDataCopy {

    @Autowired
    protected NutanixDiscoveryService nutanixDiscoveryService;

    @Autowired
    protected NutanixPluginDtoHelperService nutanixPluginDtoHelperService;

    @Autowired
    protected QuiescingService quiescingService;


    /**
     * Turns off retry for this data copy when the differential-mode step marked the run as
     * do-not-retry. The GetDifferentialModeResponse state must already be in the context, or this
     * fails on a null.
     */
    protected void prohibitRetryOnDifferentialError(JobObjectRunContext context, RunDataCopyResponse response)
    {
        // Action state is looked up by its class, so this reads whatever
        // GetDifferentialModeResponse an earlier step stored in this same context.
        GetDifferentialModeResponse diffResponse = context.getActionState(GetDifferentialModeResponse.class);
        if (diffResponse.isDoNotRetryAfterRun()) {
            alerter.l7info("nutanix.services.jobrunner.jo.action.data.copy.cbt.fail");
            // The helper only ever sets retry to false; when the flag is not set, the response
            // keeps whatever retry value it already had.
            response.setRetry(false);
        }
    }
}
