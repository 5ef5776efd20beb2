/*
 * Supplies plugin event data for Hyper-V job actions. The constructor looks up the Hyper-V plugin
 * event integration from the locator and hands it to the base listener together with the source,
 * alerter and account. It also stores the job, execution, source object, both transporter hosts,
 * activity, target name and storage vids. getEventParameters packs these stored values, tagged
 * with the Hyper-V type, into a JobEventParameters.
 */
package com.company.product.hypervisors.hyperv.job.run.action.listener;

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

/**
 * Sends plugin event for the Hyper-V action.
 */
public class HypervJobPluginEventListener extends AbstractPluginEventListener {

    /**
     * All context fields are final and set only in the constructor, so every event from one
     * listener carries the same job and transfer details.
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

    public HypervJobPluginEventListener(
            EventConstants.SOURCE defaultSource,
            EventConstants.ACTIVITY activity,
            IntegrationLocatorService integrationLocator,
            Alerter alerter,
            AccountInfo accountInfo,
            Job job,
            JobExecution jobExecution,
            SourceObject sourceObject,
            TransporterHost sourceTransporter,
            TransporterHost targetTransporter,
            String targetName,
            String sourceStorageVid,
            String targetStorageVid) {
        // The integration is looked up once, keyed by the Hyper-V type; the listener keeps no
        // reference to the locator itself.
        super(defaultSource,
                integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.HYPERV),
                alerter,
                accountInfo);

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
     * Builds a new parameters object on each call from the stored fields, passing them in the
     * order JobEventParameters expects: job, execution, type, source object, source and target
     * transporters, activity, target name, source and target storage vids.
     */
    @Override
    protected EventParameters getEventParameters() {
        return new JobEventParameters(
                job, jobExecution, CommonConstants.HvType.HYPERV, sourceObject, sourceTransporter, targetTransporter, activity, targetName, sourceStorageVid, targetStorageVid);
    }
}
