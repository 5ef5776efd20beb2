/*
 * Sends Hyper-V volatile object events through the Hyper-V plugin event integration. The
 * constructor fixes the job, its hypervisor type, the source vid and the activity.
 * getEventParameters packs them into a fresh VolatileObjectEventParameters on each call. Nothing
 * is changed after construction, so one listener always describes the same object and activity.
 */
package com.company.product.hypervisors.hyperv.volatiles;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.plugin.core.integration.AbstractPluginEventListener;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.integration.VolatileObjectEventParameters;

/**
 * Plugin event listener for Hyperv volatile object events; supplies the
 * volatile object event parameters.
 */
public class HypervVolatileObjectPluginEventListener extends AbstractPluginEventListener {

    /**
     * The job.
     */
    private final Job job;

    /**
     * The hypervisor type.
     */
    private final CommonConstants.HvType hvType;

    /**
     * The source vid.
     */
    private final String sourceItemVid;

    /**
     * The activity.
     */
    private EventConstants.ACTIVITY activity;


    /**
     * Only the Hyperv entry is taken from the event integrations. The job may be null.
     */
    public HypervVolatileObjectPluginEventListener(EventConstants.SOURCE defaultSource,
            IntegrationLocatorService integrationLocator, Alerter alerter, AccountInfo accountInfo, @N Job job,
            @N final String sourceItemVid, @N final EventConstants.ACTIVITY activity) {
        // The located integration is cast to PluginEventIntegration before it is handed to the
        // superclass.
        super(defaultSource, integrationLocator.getIntegrations(PluginEventIntegration.class)
                .get(CommonConstants.HvType.HYPERV), alerter, accountInfo);
        // The same job reference, or null, goes into every parameters object. hvType is derived
        // from it below, so the two agree at construction.
        this.job = job;
        // The hypervisor type is taken from the job once, at construction, and is null when there
        // is no job. Later changes to the job's type are not picked up.
        this.hvType = job == null ? null : job.getHvType();
        // Passed on exactly as given, including null.
        this.sourceItemVid = sourceItemVid;
        // The activity field is not final, but within this class it is assigned only here.
        this.activity = activity;
    }

    /**
     * Builds new parameters from the constructor values on every call. The vid and activity may be
     * null here.
     */
    @Override
    protected EventParameters getEventParameters() {
        return new VolatileObjectEventParameters(job, hvType, sourceItemVid,
                activity);
    }
}
