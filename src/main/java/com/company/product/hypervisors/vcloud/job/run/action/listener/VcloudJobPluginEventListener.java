/*
 * Reports job events to the vCloud plugin event integration. It keeps the job, execution, source
 * object, both transporters, activity, target name and the two storage vids given at construction.
 * getEventParameters turns them into event parameters.
 */
package com.company.product.hypervisors.vcloud.job.run.action.listener;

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

public class VcloudJobPluginEventListener extends AbstractPluginEventListener {

    /**
     * Every field is final and assigned only in the constructor, so the parameters built later
     * always reflect the values supplied when the listener was created.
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

    public VcloudJobPluginEventListener(EventConstants.SOURCE defaultSource, EventConstants.ACTIVITY activity, IntegrationLocatorService integrationLocator,
                                        Alerter alerter, AccountInfo accountInfo, Job job, JobExecution jobExecution,
                                        SourceObject sourceObject, TransporterHost sourceTransporter, TransporterHost targetTransporter,
                                        String targetName, String sourceStorageVid, String targetStorageVid) {
        // The integration handed to the base class is the entry stored under the VCLOUD key in the
        // locator's PluginEventIntegration collection. It is fetched once, here, rather than on
        // each event.
        super(defaultSource, integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.VCLOUD), alerter, accountInfo);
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

    /**
     * Builds a new JobEventParameters on every call from the stored fields. The hypervisor type is
     * fixed to VCLOUD rather than read from the job, and any null field is passed on as given.
     */
    @Override
    protected EventParameters getEventParameters() {
        return new JobEventParameters(job, jobExecution, CommonConstants.HvType.VCLOUD, sourceObject, sourceTransporter, targetTransporter, activity,
                targetName, sourceStorageVid, targetStorageVid);
    }

}
