/*
 * Event listener for AWS plugin jobs. The constructor picks the AWS entry from the registered
 * PluginEventIntegration implementations and hands it, with the default source, alerter and
 * account info, to AbstractPluginEventListener. The job, execution, source object, transporters,
 * activity and storage vids are kept as final fields. getEventParameters turns them into a
 * JobEventParameters for the base class to use.
 */
package com.company.product.hypervisors.aws.job.run.action.listener;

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

public class AwsJobPluginEventListener extends AbstractPluginEventListener {

    /**
     * Every field is set once in the constructor and read only by getEventParameters.
     */
    private final Job                       job;
    private final JobExecution              jobExecution;
    private final SourceObject              sourceObject;
    private final TransporterHost           sourceTransporter;
    private final TransporterHost           targetTransporter;
    private final EventConstants.ACTIVITY   activity;
    private final String                    sourceStorageVid;
    private final String                    targetStorageVid;

    public AwsJobPluginEventListener(EventConstants.SOURCE defaultSource,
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

        // The integration is chosen by the HvType.AWS key from every PluginEventIntegration the
        // locator returns, so it is fixed when the listener is built.
        super(defaultSource,
                integrationLocator.getIntegrations(PluginEventIntegration.class)
                        .get(CommonConstants.HvType.AWS),
                alerter,
                accountInfo);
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
        // A new JobEventParameters is built on each call from the stored fields with the
        // hypervisor type fixed to AWS. The argument between activity and the storage vids is
        // always null.
        return new JobEventParameters(job,
                jobExecution,
                CommonConstants.HvType.AWS,
                sourceObject,
                sourceTransporter,
                targetTransporter,
                activity,
                null,
                sourceStorageVid,
                targetStorageVid);
    }

}
