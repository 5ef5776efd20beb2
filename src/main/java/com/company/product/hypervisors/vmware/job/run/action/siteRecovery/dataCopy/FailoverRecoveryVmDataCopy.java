/*
 * Runs the recovery VM data copy for one site recovery object during failover, in a single pass.
 * run builds the plugin request inside a closure from the source VM, the chosen savepoint, the
 * target name, an optional replication source VM and three listeners. It sends the request through
 * the inherited runDataCopyCall and converts the result into an action item response. When the
 * copy succeeds or is stopped, the recovery VM service analyzes the target object. Any throwable
 * is reported and returned as a retryable failure.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareRecoveryVmService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemProgressListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemStopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSessionListenerImpl;
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryVmwareFailoverRecoveryVmDataCopy")
@Scope("prototype")
public class FailoverRecoveryVmDataCopy extends AbstractDataCopy {

	@Autowired
	private VmwareRecoveryVmService recoveryVmService;

	@Override
	public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
		try {
			JobRunContext context = request.getJobRunContext();
			final Job job = context.getJob();
			final SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
			// The start time is the job's recorded start, not the current time, so every item in
			// the same job run shares it.
			final DateTime executionStartTime = context.getJobRunStatistics().getJobStarted();

			HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
			JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
			SourceObjectInfo srcInfo = request.getActionItemContext().getSrcInfo();

			JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

			ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

					// The replication job object can be null; it is used below only after a null
					// check.
					SourceObject replicationJobObject = gr.reattach(request.getActionItemContext().getReplicationJobObject());

					// A planned failover passes a null savepoint VID; any other failover uses the
					// savepoint VID stored on the action object.
					String savePointVid = request.isPlannedFailover() ? null : actionObject.getSavepointVid();

					VirtualMachine sourceItem = InventoryUtils.getExisting(gr, actionObject.getSourceVid());
					// The target name comes from the job type, the job's naming type, the source
					// VM name and the action object's target name.
					String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), job.getJobOptions().getNamingType(),
																							sourceItem.getName(), actionObject.getTargetName());
					// The replication source VM is looked up only when network mapping mode is
					// ALWAYS, a replication job object exists and its source VID is a VM.
					// Otherwise null is passed to preparePluginCall.
					VirtualMachine replicationSourceItem = null;
					if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode())
						&& replicationJobObject != null && InventoryTypeService.isVm(replicationJobObject.getSourceVid())) {
						replicationSourceItem = InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());
					}

					SiteRecoveryActionItemProgressListener progressListener
							= new SiteRecoveryActionItemProgressListener(alerter, runAsService, sourceItem.getName(), targetVmName,
																		 accountInfo, request.getActionItemContext().getProgressListener());

					SiteRecoveryCustomStateListenerImpl customStateListener
							= new SiteRecoveryCustomStateListenerImpl(alerter, runAsService, gr, actionObject, accountInfo);

					SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(request.getJobRunContext());

					// The final argument is true only when the action type is
					// VMWARE_REAL_TIME_FAILOVER.
					ExecuteJobRequest executeJobRequest = recoveryVmService.preparePluginCall(EventConstants.ACTIVITY.RECOVER_VM, executionStartTime,
																							   jobExecution, actionObject, sourceItem, savePointVid,
																							   targetVmName, replicationSourceItem, request.isTestMode(),
																							   progressListener, customStateListener, stopListener,
																							   SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER
																									   == request.getSiteRecoveryActionWithDetails().getType());
					// The job session listener is attached after preparePluginCall returns, on the
					// request that request builder produced.
					JobSessionListenerImpl jobSessionListener = new JobSessionListenerImpl(alerter, runAsService, gr, actionObject, accountInfo);
					executeJobRequest.setJobSessionListener(jobSessionListener);

					return (T) executeJobRequest;
				}
			});

			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
					.setSrcInfo(srcInfo)
					.setPluginRequest(pluginJobRequest)
					.setPluginJobService(pluginJobService);
			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

			RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
			// Target analysis runs only for succeeded or stopped responses, and the stopped flag
			// is passed on. Its return value is not used, and the response is returned unchanged.
			if (response.isSucceeded() || response.isStopped()) {
				recoveryVmService.analyzeTargetObject(runDataCopyResponse, actionObject, srcInfo, response.isStopped());
			}

			return response;
		} catch (Throwable t) {
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		}
	}

	@Override
	public int getRunWeight() {
		return 100;
	}

	@Override
	public int getPostRunWeight() {
		return 2;
	}
}
