/*
 * Connects Microsoft 365 job runs to plugin events: the constructor looks up the integration
 * registered for the OFFICE365 type and hands it, with the default source, alerter and account, to
 * the base class, then keeps the job context in final fields. getEventParameters turns that
 * context into a new JobEventParameters on every call, so all events from one listener carry the
 * same job, execution, source object, transporters, activity and storage vids.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.listener;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobEventParameters;
import com.company.product.services.plugin.core.integration.AbstractPluginEventListener;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

/**
 * Plugin event listener for Microsoft 365 jobs. It holds the job context, with the job's event
 * restriction when one applies, that getEventParameters hands back whenever the base class raises
 * an event through the Microsoft 365 plugin event integration.
 */
public class Office365JobPluginEventListener extends AbstractPluginEventListener {

    /**
     * Set once in the constructor and never changed, so one listener instance stays bound to a
     * single job run and source object.
     */
    private final Job job;
    private final JobExecution jobExecution;
    private final SourceObject sourceObject;
    private final TransporterHost sourceTransporter;
    private final TransporterHost targetTransporter;
    private final EventConstants.ACTIVITY activity;
    /**
     * Not checked here and may be null; it is forwarded unchanged in every JobEventParameters.
     */
    private final JobEventRestriction jobEventRestriction;
    private final String sourceStorageVid;
    private final String targetStorageVid;

    public Office365JobPluginEventListener(EventConstants.SOURCE defaultSource, EventConstants.ACTIVITY activity,
                                           IntegrationLocatorService integrationLocator, Alerter alerter, AccountInfo account,
                                           Job job, JobExecution jobExecution, SourceObject sourceObject,
                                           TransporterHost sourceTransporter, TransporterHost targetTransporter,
                                           JobEventRestriction jobEventRestriction, String sourceStorageVid, String targetStorageVid) {
        // The integration lookup runs inside the super call, before any field is set;
        // integrationLocator must not be null, since its method is called on it directly.
        super(defaultSource,
                integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.OFFICE365),
                alerter, account);
        this.activity = activity;
        this.job = job;
        this.jobExecution = jobExecution;
        this.sourceObject = sourceObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
        this.jobEventRestriction = jobEventRestriction;
        this.sourceStorageVid = sourceStorageVid;
        this.targetStorageVid = targetStorageVid;
    }

    @Override
    protected EventParameters getEventParameters() {
        // Passes the fixed OFFICE365 constant as the hypervisor type and null for the argument
        // between activity and jobEventRestriction; keep the order exact, since neighbours share
        // types, such as the two TransporterHost values and the two storage vid strings, and a
        // swap would still compile.
        return new JobEventParameters(job, jobExecution, CommonConstants.HvType.OFFICE365, sourceObject, sourceTransporter,
                targetTransporter, activity, null, jobEventRestriction, sourceStorageVid, targetStorageVid);
    }
}
