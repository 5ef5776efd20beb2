/*
 * Passes job events to the plugin event integration registered for the NAS hypervisor type. The
 * constructor hands the source, alerter, account and that integration to the base listener. It
 * keeps the other arguments unchanged so that getEventParameters can turn them into a
 * JobEventParameters whenever the base class asks for event data. The listener holds no mutable
 * state, and every field is final.
 */
package com.company.product.hypervisors.nas.job.run.action.jobObject.listener;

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

public class NasJobPluginEventListener extends AbstractPluginEventListener {

    private final Job job;
    private final JobExecution jobExecution;
    private final SourceObject sourceObject;
    private final TransporterHost sourceTransporter;
    private final TransporterHost targetTransporter;
    /**
     * The activity is supplied by the caller and is reported with every event from this listener.
     * It cannot change after construction.
     */
    private final EventConstants.ACTIVITY activity;
    private final String sourceStorageVid;
    private final String targetStorageVid;

    public NasJobPluginEventListener(EventConstants.SOURCE defaultSource, EventConstants.ACTIVITY activity,
                                     IntegrationLocatorService integrationLocator, Alerter alerter, AccountInfo account,
                                     Job job, JobExecution jobExecution, SourceObject sourceObject, TransporterHost sourceTransporter, TransporterHost targetTransporter,
                                     String sourceStorageVid, String targetStorageVid) {
        // The integration is resolved once, here, from the locator's integrations keyed by
        // hypervisor type, and the base class keeps whatever this lookup returns.
        super(defaultSource,
                integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.NAS),
                alerter, account);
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
        // Each call builds a new parameters object from the captured fields. The null sits between
        // the activity and the storage vids, and the source storage vid comes before the target
        // storage vid, so the argument order must be kept as is.
        return new JobEventParameters(job, jobExecution, CommonConstants.HvType.NAS, sourceObject, sourceTransporter,
                targetTransporter, activity, null, sourceStorageVid, targetStorageVid);
    }

}
