/*
 * Adapts one job run to the plugin event mechanism. The constructor captures the job, execution,
 * source object, transporters, activity, target name and storage identifiers. It also looks up the
 * VMware plugin event integration through the locator and passes it to the base listener.
 * getEventParameters later packs the captured values into a JobEventParameters tagged with the
 * VMware hypervisor type. All context fields are final, so each instance describes one fixed run.
 */
package com.company.product.hypervisors.vmware.job.run.action.listener;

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
 * Listener to catch system events generated during job execution (Plugin)
 */
public class VmwareJobPluginEventListener extends AbstractPluginEventListener {

	private final Job job;
	private final JobExecution jobExecution;
	private final SourceObject sourceObject;
	private final TransporterHost sourceTransporter;
	private final TransporterHost targetTransporter;
	/**
	 * Activity reported with every event from this listener, separate from the default source
	 * handed to the base class.
	 */
	private final EventConstants.ACTIVITY activity;
	private final String targetName;
	private final String sourceStorageVid;
	private final String targetStorageVid;

	public VmwareJobPluginEventListener(EventConstants.SOURCE defaultSource, EventConstants.ACTIVITY activity, IntegrationLocatorService integrationLocator, Alerter alerter, AccountInfo accountInfo, Job job, JobExecution jobExecution, SourceObject sourceObject,
		TransporterHost sourceTransporter, TransporterHost targetTransporter, String targetName, String sourceStorageVid, String targetStorageVid)
	{
		// The integration is selected from the locator's results by the VMWARE hypervisor type, so
		// this listener always reports through the VMware plugin integration.
		super(defaultSource, integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.VMWARE), alerter, accountInfo);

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

		// Arguments are positional and must follow the JobEventParameters constructor order; the
		// hypervisor type is fixed here rather than taken from a field.
		return new JobEventParameters(
			job, jobExecution, CommonConstants.HvType.VMWARE, sourceObject,
			sourceTransporter, targetTransporter, activity, targetName,
			sourceStorageVid, targetStorageVid
		);
	}
}
