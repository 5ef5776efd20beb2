/*
 * Gives the shared plugin event listener the Nutanix context it needs to describe a job event. The
 * constructor looks up the Nutanix PluginEventIntegration and passes it, along with the event
 * source, alerter and account, to AbstractPluginEventListener. It keeps the job, execution, source
 * object, both transporters, the activity, the target name and the storage ids for later.
 * getEventParameters later turns these into JobEventParameters, with the hypervisor type always
 * set to Nutanix.
 */
package com.company.product.hypervisors.nutanix.job.run.action.listener;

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

public class NutanixJobPluginEventListener extends AbstractPluginEventListener {
    /**
     * The fields are all final and set only in the constructor, and getEventParameters is their
     * only reader, so each event from one listener describes the same job object.
     */
    private final Job job;
    private final JobExecution jobExecution;
    private final SourceObject sourceObject;
    private final TransporterHost sourceTransporter;
    private final TransporterHost targetTransporter;
    private final EventConstants.ACTIVITY activity;
    private final String targetName;
    private final String sourceStorageVid;
    private final String targetStorageVid;

    public NutanixJobPluginEventListener(EventConstants.SOURCE defaultSource,
                                         EventConstants.ACTIVITY activity,
                                         IntegrationLocatorService integrationLocator,
                                         Alerter alerter,
                                         AccountInfo thisAccount,
                                         Job job,
                                         JobExecution jobExecution,
                                         SourceObject sourceObject,
                                         TransporterHost sourceTransporter,
                                         TransporterHost targetTransporter,
                                         String targetName,
                                         String sourceStorageVid,
                                         String targetStorageVid
    ) {
        // The integration is chosen from the locator's per-hypervisor map under the NUTANIX key,
        // whatever job is passed in.
        super(defaultSource,
                integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.NUTANIX),
                alerter,
                thisAccount);
        this.activity = activity;
        this.job = job;
        this.jobExecution = jobExecution;
        this.sourceObject = sourceObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
        this.targetName = targetName;
        this.sourceStorageVid = sourceStorageVid;
        this.targetStorageVid = targetStorageVid;
    }

    @Override
    protected EventParameters getEventParameters() {
        return new JobEventParameters(
                job,
                jobExecution,
                CommonConstants.HvType.NUTANIX,
                sourceObject,
                sourceTransporter,
                targetTransporter,
                activity,
                targetName,
                sourceStorageVid,
                targetStorageVid
        );
    }
}
