/*
 * Builds plugin events for Proxmox jobs. The job, execution, source object, transporters,
 * activity, target name and storage vids are fixed at construction. Each time the base class asks,
 * they are passed to a new JobEventParameters tagged with hypervisor type PROXMOX. The Proxmox
 * PluginEventIntegration is looked up once in the constructor and handed to the base class
 * together with the default source, alerter and account info.
 */
package com.company.product.hypervisors.proxmox.job.run.action.listener;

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

public class ProxmoxJobPluginEventListener extends AbstractPluginEventListener {
    private final Job job;
    private final JobExecution jobExecution;
    private final SourceObject sourceObject;
    private final TransporterHost sourceTransporter;
    private final TransporterHost targetTransporter;
    /**
     * The caller's activity is forwarded unchanged into every event, while defaultSource goes only
     * to the base class.
     */
    private final EventConstants.ACTIVITY activity;
    private final String targetName;
    private final String sourceStorageVid;
    private final String targetStorageVid;

    public ProxmoxJobPluginEventListener(EventConstants.SOURCE defaultSource, EventConstants.ACTIVITY activity,
                                         IntegrationLocatorService integrationLocator, Alerter alerter,
                                         AccountInfo accountInfo,
                                         Job job,
                                         JobExecution jobExecution,
                                         SourceObject sourceObject,
                                         TransporterHost sourceTransporter,
                                         TransporterHost targetTransporter,
                                         String targetName,
                                         String sourceStorageVid,
                                         String targetStorageVid) {

        // The integration is taken from the locator's map of plugin event integrations by the
        // Proxmox key, once per listener instance.
        super(defaultSource, integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.PROXMOX),
                alerter, accountInfo);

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
        // Creates a fresh parameters object on every call from the final fields; the source and
        // target storage vids are passed last, in that order.
        return new JobEventParameters(job, jobExecution, CommonConstants.HvType.PROXMOX, sourceObject,
                sourceTransporter, targetTransporter, activity, targetName, sourceStorageVid, targetStorageVid);
    }
}
