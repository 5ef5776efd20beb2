/*
 * Runs one failback replication data copy for a job object of a REPLICA_FAILBACK job. run checks
 * the job type and records a start time, then runInternal builds a plugin request with
 * createDataCopyRequest and executes it, running it a second time when savepoint corruption or an
 * invalid disk mapping is detected. After an OK or stopped result, the target object is analyzed
 * and any returned savepoint UUIDs are added to the context. A per-instance run counter carries
 * over between calls to run and feeds the disk-count decision for later attempts, and
 * closeLastPluginCall applies the target to the last plugin job before the base class closes it.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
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
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so runCount is not shared between instances
 * taken from the container.
 */
@Component(FailbackReplicationDataCopy.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FailbackReplicationDataCopy extends AbstractDataCopyVmware {
	public static final String BEAN_NAME = "VmwareFailbackReplicationDataCopy";

	@Autowired
	private VmwareReplicationService replicationService;

	/**
	 * The only job type that assertSupportedJob accepts here.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.<Job.TYPE>set(
			Job.TYPE.REPLICA_FAILBACK
	);

	/**
	 * Counts calls to run on this instance and is passed to determineProcessedDiskCount when each
	 * request is built.
	 */
	private int runCount = 0;

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			Job job = request.getContext().getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			JobRunContext jobRunContext = request.getParentContext();
			JobObjectRunContext jobObjectRunContext = request.getContext();
			// The same start time goes into the plugin request and into analyzeTargetObject after
			// the copy.
			DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();

			RunDataCopyResponse runDataCopyResponse = runInternal(jobRunContext, jobObjectRunContext, executionStartTime, request);

			RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

			// Stopped copies are analyzed too, and the stopped flag is passed along, so savepoints
			// from an interrupted run are still recorded.
			if (response.isOk() || response.isStopped()) {
				String[] savepointUuidList = replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, request.getContext().getSourceObject(), jobObjectRunContext.getSrcInfo(), response.isStopped());
				// A null result records nothing; the first result sets the list and later ones on
				// the same context are appended.
				if (savepointUuidList != null) {
					if (request.getContext().getTemporarySavePointUuids() == null)
						request.getContext().setTemporarySavePointUuids(savepointUuidList);
					else
						request.getContext().addTemporarySavePointUuids(savepointUuidList);
				}
			}

			return response;
		} catch (Throwable t) {
			// Any Throwable, including an unsupported job type or an Error, ends up as a failed
			// response marked retryable rather than propagating.
			alerter.error(t);

			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		} finally {
			// Runs in finally, so attempts that throw still count toward runCount.
			runCount++;
		}
	}

	private RunDataCopyResponse runInternal(final JobRunContext jobRunContext,
										   final JobObjectRunContext jobObjectRunContext,
										   final DateTime executionStartTime,
										   final RunJobObjectActionRequest jobObjectActionRequest) throws Exception {
		RunDataCopyRequest request = createDataCopyRequest(
				jobObjectRunContext,
				jobRunContext,
				executionStartTime,
				getLastFailureReason(jobObjectRunContext),
				jobObjectActionRequest
		);

		RunDataCopyResponse response = runDataCopyCall(request);

		// On a differential error, retry may be turned off and no second attempt is made.
		if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
			prohibitRetryOnDifferentialError(jobObjectRunContext, response);
		} else {
			SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

			// The || short-circuits, so the disk mapping check runs only when detectVm returns
			// false; if either matches, the request is built again from the current context and
			// last failure reason and run once more, and that second response is returned whatever
			// its outcome.
			if (savepointCorruptionHandlingService.detectVm(jobObjectRunContext.getSourceObject(), response) || 
					dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
				request = createDataCopyRequest(jobObjectRunContext, jobRunContext, executionStartTime, getLastFailureReason(jobObjectRunContext), jobObjectActionRequest);
				response = runDataCopyCall(request);
			}
		}

		return response;
	}

	private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext,
													 final JobRunContext context,
													 final DateTime executionStartTime,
													 final ExtendedCallResult.REASON lastPluginFailureReason,
													 final RunJobObjectActionRequest request) throws Exception {
		HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
		final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
		final GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
		final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

		// The plugin job service is picked by the source's hypervisor type.
		JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

		final JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());

		// The first argument is true only when the last plugin failure was
		// GENERIC_TRANSPORTER_ERROR; with the allocated transporter load and runCount it decides
		// how many disks this attempt processes.
		final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
				ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
				detectionResponse.getAllocatedLoad(),
				runCount);

		final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

		// The stop listener is taken outside the closure and captured by it.
		final JobStopListener stopListener = getPluginStopListener();
		// The entity work runs inside a closure passed to gr.readAndReturn, and its result is cast
		// unchecked to ExecuteJobRequest.
		final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				final Job job = request.getContext().getJob();
				// The source object from the context is reattached before its vids are read.
				final JobObject jobObject = gr.reattach(request.getContext().getSourceObject());
				final JobOptions jobOptions = job.getJobOptions();
				// The source VM is fetched with getExisting while the target uses get, and
				// getFailbackName copes with a null target.
				final VirtualMachine sourceItem = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
				final VirtualMachine targetItem = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
				JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
				// App-aware processing needs both a mode other than NONE and the job object's
				// flag; errors are ignored only in VSS_IGNORE_ERRORS mode. For example, mode
				// VSS_IGNORE_ERRORS with the flag off gives false for both.
				final boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && jobObject.getAppAwareEnabled();
				final boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
				String targetName = getFailbackName(sourceItem, targetItem);
				final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

				// The boolean literals are positional and their meaning is set by
				// prepareReplicationPluginCall's parameter order; the bandwidth limit is null when
				// no allocation state was stored.
				return (T) replicationService.prepareReplicationPluginCall(
						EventConstants.ACTIVITY.REPLICATION,
						executionStartTime,
						job,
						jobExecution,
						jobOptions,
						jobObject,
						sourceItem,
						targetName,
						detectionResponse.getSourceTransporter(),
						detectionResponse.getTargetTransporter(),
						disksToProcess,
						false,
						jobObjectRunContext.isSkipSwap(),
						false,
						differentialModeResponse.getDifferentialTrackingMode(),
						differentialModeResponse.getDifferentialTrackingFallbackAction(),
						differentialModeResponse.isResetHypervisorBeforeRun(),
						new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetName, accountInfo, request.getJobObjectRunListener()),
						new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo),
						stopListener,
						bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
						useAppAware,
						appAwareIgnoreErrors,
						true,
						false
					);
			}
		});

		// The built request carries the source info, the plugin request, the plugin job service
		// and the context together for runDataCopyCall.
		RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().
				setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest).
				setPluginJobService(pluginJobService).
				setContext(jobObjectRunContext);

		return runDataCopyRequest;
	}

	@Override
	protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
		com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
		// The target is applied to the last plugin job before the base class closes the call.
		replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);

		super.closeLastPluginCall(sourceObject);
	}

	/**
	 * Resolves the name in order: the target VM's name, then the source's original info name, then
	 * the source name plus the localized failback suffix. For example, with no target, no original
	 * info and a source named web01, the result is web01 followed by the text for the key
	 * services.job.utils.failback.
	 */
	private String getFailbackName(final VirtualMachine sourceVm, final VirtualMachine targetVm) {
		String vmName = targetVm != null ? targetVm.getName() : null;
		// A target VM with a null name falls through to the same fallback as a missing target.
		if (vmName == null) {
			OriginalInfo originalInfo = sourceVm.getOriginalInfo();
			vmName = originalInfo != null ? originalInfo.getName() : sourceVm.getName() + Lang.get("services.job.utils.failback");
		}

		return vmName;
	}
}
