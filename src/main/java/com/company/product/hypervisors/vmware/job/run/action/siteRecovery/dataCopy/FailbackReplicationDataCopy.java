/*
 * Runs the replication data copy for one site recovery object during failback. run records a start
 * time and calls runInternal. runInternal builds a plugin request with createDataCopyRequest and
 * sends it through the inherited runDataCopyCall. It may rebuild and resend the request once after
 * a savepoint corruption or an invalid disk mapping is detected. When the copy succeeds or is
 * stopped, the replication service analyzes the target, and any savepoint UUIDs it returns are
 * kept on the action item context. The runCount field counts calls to run on this instance and
 * feeds the disk count chosen for the next request.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.vmware.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemProgressListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemStopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each container lookup a new instance, so runCount is counted per instance
 * and is not shared.
 */
@Component("SiteRecoveryVmwareFailbackReplicationDataCopy")
@Scope("prototype")
public class FailbackReplicationDataCopy extends AbstractDataCopyVmware {

	@Autowired
	private VmwareReplicationService replicationService;

	/**
	 * Incremented in run's finally block, so it counts every call whether it succeeded, failed or
	 * threw; createDataCopyRequest passes it to determineProcessedDiskCount.
	 */
	private int runCount = 0;

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		try {
			JobRunContext context = request.getJobRunContext();
			RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();

			// One timestamp is taken before the copy and used both to build the request and for
			// analyzeTargetObject, so both see the same start time.
			DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();

			RunDataCopyResponse runDataCopyResponse = runInternal(context, actionItemContext, executionStartTime, request);
			RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);

			// Savepoint analysis runs only for succeeded or stopped responses; the stopped flag is
			// passed on so the analysis can tell the two apart.
			if (response.isSucceeded() || response.isStopped()) {
				String[] savepointUuidList = replicationService.analyzeTargetObject(runDataCopyResponse,
																					executionStartTime,
																					request.getSiteRecoveryObject(),
																					actionItemContext.getSrcInfo(),
																					response.isStopped());
				// A null result records nothing; the first result sets the list, and later results
				// are appended so UUIDs from earlier runs on the same context are kept.
				if (savepointUuidList != null) {
					if (request.getActionItemContext().getTemporarySavePointUuids() == null) {
						request.getActionItemContext().setTemporarySavePointUuids(savepointUuidList);
					} else {
						request.getActionItemContext().addTemporarySavePointUuids(savepointUuidList);
					}
				}
			}

			return response;
		} catch (Throwable t) {
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		} finally {
			// The count rises even when an exception was caught, so a retry sees the higher value.
			runCount++;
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

	/**
	 * Makes at most two data copy calls. On a differential error, retry is prohibited and the
	 * first response is returned. Otherwise a positive detection causes one rebuild and resend,
	 * and the second response is returned without further checks. The || short-circuits, so the
	 * disk mapping check is skipped when savepoint corruption is already detected.
	 */
	private RunDataCopyResponse runInternal(JobRunContext context,
											RunSiteRecoveryActionItemContext actionItemRunContext,
											DateTime executionStartTime,
											RunSiteRecoveryActionItemRequest runActionItemRequest) throws Exception {
		RunDataCopyRequest request = createDataCopyRequest(actionItemRunContext, context, executionStartTime,
														   getLastFailureReason(actionItemRunContext), runActionItemRequest);
		RunDataCopyResponse response = runDataCopyCall(request);

		if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
			prohibitRetryOnDifferentialError(actionItemRunContext, response);
		} else {
			SourceObjectInfo srcInfo = actionItemRunContext.getSrcInfo();

			// Run the data copy once more after a savepoint corruption or an invalid disk mapping was detected
			if (savepointCorruptionHandlingService.detectVm(runActionItemRequest.getSiteRecoveryObject(), response)
				|| dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
				// The request is rebuilt instead of reused, so the last failure reason is read
				// again; runCount has not changed yet within this call.
				request = createDataCopyRequest(actionItemRunContext, context, executionStartTime, getLastFailureReason(actionItemRunContext), runActionItemRequest);
				response = runDataCopyCall(request);
			}
		}

		return response;
	}

	/**
	 * Needs the plugin holder in the job run context, and the transporter selection and
	 * differential mode responses in the action item context. These are dereferenced without null
	 * checks, so earlier steps must have stored them.
	 */
	private RunDataCopyRequest createDataCopyRequest(final RunSiteRecoveryActionItemContext actionItemRunContext,
													 JobRunContext jobRunContext,
													 final DateTime executionStartTime,
													 ExtendedCallResult.REASON lastPluginFailureReason,
													 final RunSiteRecoveryActionItemRequest request) throws Exception {
		HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
		final SelectAndLockTransportersResponse detectionResponse = actionItemRunContext.getActionState(SelectAndLockTransportersResponse.class);
		final GetDifferentialModeResponse differentialModeResponse = actionItemRunContext.getActionState(GetDifferentialModeResponse.class);
		final SourceObjectInfo srcInfo = actionItemRunContext.getSrcInfo();

		JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
		JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

		// The first argument is true only when the last plugin failure was
		// GENERIC_TRANSPORTER_ERROR. It is combined with the allocated transporter load and
		// runCount to pick how many disks this request processes.
		int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
				ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
				detectionResponse.getAllocatedLoad(),
				runCount);

		// The plugin request is built inside this closure, and its result is cast back to
		// ExecuteJobRequest.
		ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				Job job = request.getJobRunContext().getJob();
				BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
				SourceObject sourceObject = gr.reattach(request.getSiteRecoveryObject());

				VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
				// The target VM may be null here; getFailbackName falls back to other names in
				// that case.
				VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());

				// Options on the site recovery action override the job's options whenever they are
				// non-null.
				JobOptions jobOptions = request.getSiteRecoveryActionWithDetails().getOptions() == null ? job.getJobOptions()
						: request.getSiteRecoveryActionWithDetails().getOptions();
				JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
				// App-aware processing needs both a mode other than NONE and the flag set on the
				// source object. Ignoring errors also needs VSS_IGNORE_ERRORS. For example,
				// VSS_IGNORE_ERRORS with the object flag off makes both values false.
				boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && sourceObject.getAppAwareEnabled();
				boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

				String targetName = getFailbackName(sourceItem, targetItem);

				SiteRecoveryActionItemProgressListener progressListener
						= new SiteRecoveryActionItemProgressListener(alerter, runAsService, sourceItem.getName(), targetName,
																	 accountInfo, request.getActionItemContext().getProgressListener());

				SiteRecoveryCustomStateListenerImpl customStateListener
						= new SiteRecoveryCustomStateListenerImpl(alerter, runAsService, gr, sourceObject, accountInfo);

				SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(jobRunContext);

				return (T) replicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION, executionStartTime, job,
																	   jobExecution, jobOptions, sourceObject, sourceItem, targetName,
																	   detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
																	   disksToProcess, request.isTestMode(), actionItemRunContext.isSkipSwap(),
																	   false, differentialModeResponse.getDifferentialTrackingMode(),
																	   differentialModeResponse.getDifferentialTrackingFallbackAction(),
																	   differentialModeResponse.isResetHypervisorBeforeRun(), progressListener,
																	   customStateListener, stopListener, null, useAppAware, appAwareIgnoreErrors, true, false);
			}
		});

		return new RunDataCopyRequest()
				.setSrcInfo(srcInfo)
				.setPluginRequest(pluginJobRequest)
				.setPluginJobService(pluginJobService);
	}

	/**
	 * The target is applied to the last plugin job before the superclass closes the call, so the
	 * superclass sees the updated job.
	 */
	@Override
	protected void closeLastPluginCall(SourceObject actionObject, RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException {
		com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
		replicationService.applyTargetToLastPluginJob(pluginJob, actionObject);

		super.closeLastPluginCall(actionObject, actionItemContext);
	}

	/**
	 * Picks the first available name: the existing target VM's name, then the source's original
	 * info name, then the source name with the localized failback suffix appended. For example,
	 * with no target VM and no original info, a source named "web01" yields "web01" followed by
	 * that suffix text.
	 */
	private String getFailbackName(VirtualMachine sourceVm, VirtualMachine targetVm) {
		String vmName = targetVm != null ? targetVm.getName() : null;

		if (vmName == null) {
			OriginalInfo originalInfo = sourceVm.getOriginalInfo();
			vmName = originalInfo != null ? originalInfo.getName()
					: sourceVm.getName() + Lang.get("services.job.utils.failback");
		}
		return vmName;
	}
}
