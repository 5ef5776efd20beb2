/*
 * Carries the context of one physical-machine job run into plugin events. The constructor binds
 * the physical plugin event integration and hands it to the base listener, along with the default
 * source, alerter and account. It then keeps the job, execution, source object, both transporter
 * hosts, activity and the two storage ids. getEventParameters packs those stored values into one
 * parameter object, with the hypervisor type fixed to PHYSICAL.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.listener;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobEventParameters;
import com.company.product.services.plugin.core.integration.AbstractPluginEventListener;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

public class PhysicalJobPluginEventListener extends AbstractPluginEventListener {

    /**
     * Every field is final and set once in the constructor, so all parameters built by one
     * listener describe the same job run and transporter pair.
     */
    private final Job job;
    private final JobExecution jobExecution;
    private final SourceObject sourceObject;
    private final TransporterHost sourceTransporter;
    private final TransporterHost targetTransporter;
    private final EventConstants.ACTIVITY activity;
    private final String sourceStorageVid;
    private final String targetStorageVid;

    public PhysicalJobPluginEventListener(EventConstants.SOURCE defaultSource,
                                          EventConstants.ACTIVITY activity,
                                          IntegrationLocatorService integrationLocator,
                                          Alerter alerter,
                                          AccountInfo accountInfo,
                                          Job job,
                                          JobExecution jobExecution,
                                          SourceObject sourceObject,
                                          TransporterHost sourceTransporter,
                                          TransporterHost targetTransporter,
                                          String sourceStorageVid,
                                          String targetStorageVid) {
        // The integration is taken from the locator's PluginEventIntegration set under the
        // PHYSICAL key. This lookup happens before any field here is assigned, because the call to
        // super must come first.
        super(defaultSource, integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.PHYSICAL),
                alerter, accountInfo);
        this.activity = activity;
        this.job = job;
        this.jobExecution = jobExecution;
        this.sourceObject = sourceObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
        this.sourceStorageVid = sourceStorageVid;
        this.targetStorageVid = targetStorageVid;
    }

    @Override
    protected EventParameters getEventParameters() {
        // A new JobEventParameters is built on each call from the stored fields; the argument
        // between activity and the source storage id is always null.
        return new JobEventParameters(job, jobExecution, CommonConstants.HvType.PHYSICAL, sourceObject, sourceTransporter,
                targetTransporter, activity, null, sourceStorageVid, targetStorageVid);
    }
}
