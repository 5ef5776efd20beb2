/*
 * Runs one data copy call to a plugin job service for a job object, closes it afterwards, and
 * offers helpers that subclasses use to prepare such calls. runDataCopyCall stores the request in
 * runDataCopyRequest and executes it. It then turns the plugin result into a RunDataCopyResponse,
 * logs statistics, appends the plugin reason to the object's DataCopyExternalState history and
 * gathers volatile objects still active. postRun later closes the stored call through
 * closeLastPluginCall and marks the gathered objects obsolete, so nothing is closed unless
 * runDataCopyCall ran first. createResponse maps a copy result to a job object action response,
 * and the other helpers settle network acceleration, encryption, retention, target and repository
 * choices.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.StepRuntimeInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.GetTargetInfoResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr009;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.DataCopyProcessingService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointRetentionMigrateService;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.federated.FederatedErrorHandingService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * A base class for job object actions that copy data through a plugin job
 * service. Keeps the last plugin request so it can be closed in postRun, and
 * marks volatile objects left by the plugin as obsolete.
 */
public abstract class AbstractDataCopy extends AbstractJobObjectAction implements DataCopyAction {

	@Autowired
	protected LicensingService licensingService;
	@Autowired
	protected BrandingResolver brandingResolver;
	@Autowired
	protected RunAsService runAsService;
	@Autowired
	protected VolatileObjectService volatileObjectService;
	@Autowired
	protected PluginService pluginService;
	@Autowired
	protected SavepointCorruptionHandlingService savepointCorruptionHandlingService;
	@Autowired
	protected DataCopyProcessingService dataCopyProcessingService;
	@Autowired
	protected LockService lockService;
	@Autowired
	protected JobOperationUtilityService jobOperationUtilityService;
	@Autowired
	protected JobSchedulingService jobSchedulingService;
	@Autowired
	protected TapeService tapeService;
	@Autowired
	protected EventDataMiningService eventDataMiningService;
	@Autowired
	protected SavepointRetentionMigrateService savepointRetentionMigrateService;
	@Autowired
	protected BackupObjectService backupObjectService;
	@Autowired
	protected SavepointEncryptionOptionsService savepointEncryptionOptionsService;
	@Autowired
	private FederatedErrorHandingService federatedErrorHandingService;
	/**
	 * Looked up under the SettingsService qualifier and read only inside the run-as closure that
	 * resolves the immutable retention setting.
	 */
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/** reference to plugin request that forces closing. May be null */
	protected RunDataCopyRequest runDataCopyRequest;

	/**
	 * Volatile objects still active after each plugin call; runDataCopyCall appends to it, and
	 * postRun passes it to markObsolete and swaps in an empty list once that returns.
	 */
	private List<ReportObjectCreatedRequest> nonRemovedVolatileObjects = new ArrayList<ReportObjectCreatedRequest>();

	/**
	 * Close last plugin call. On close call may be some problems with server or
	 * plugin, so exception my be raised
	 */
	@Override
	public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
		// The close runs before a response is built, so a failed close turns the whole post-run
		// step into a failure that carries the exception.
		try {
			closeLastPluginCall(request.getContext().getSourceObject());
			return RunJobObjectActionResponse.succeeded();
		} catch (JobRunnerException e) {
			alerter.error(e);
			return RunJobObjectActionResponse.failed(e);
		} finally {
			// The finally block runs whether the close succeeded or threw, so leftover volatile
			// objects are handled either way; an empty list skips the service call.
			if (!nonRemovedVolatileObjects.isEmpty()) {
				try {
					MarkObsoleteRequest markRequest = new MarkObsoleteRequest().setObjects(nonRemovedVolatileObjects);
					volatileObjectService.markObsolete(markRequest);
					// Reached only after markObsolete returns; if marking throws, the objects stay
					// in the field and the error is only logged.
					nonRemovedVolatileObjects = Collections.emptyList();
				} catch (Throwable t) {
					// not critical
					alerter.error(t);
				}
			}
		}
	}

	/**
	 * Sends call to plugin, logs call start, finish and copy statistics and
	 * collects the volatile objects still active after the call
	 *
	 * @param request
	 *            plugin job service, plugin request and run contexts
	 * @return data copy response; failed, if the call threw
	 */
	protected RunDataCopyResponse runDataCopyCall(RunDataCopyRequest request) {
		// Declared outside the try so the finally block can still read it when execute throws.
		JobVolatileObjectListener volatileListener = null;
		try {
			JobService pluginJobService = request.getPluginJobService();
			ExecuteJobRequest pluginRequest = request.getPluginRequest();
			JobObjectRunContext jobObjectRunContext = request.getContext();
			JobRunContext jobRunContext = request.getParentContext();

			alerter.l7info("services.jobrunner.jo.action.vm.processing.call.start", pluginRequest.getJob().toString());
			DateTime start = DatetimeUtils.getCurrentDatetime();
			// Stored before execute so postRun can close the plugin call even when execute throws
			// or reports a failure.
			runDataCopyRequest = request;
			volatileListener = request.getPluginRequest().getJobVolatileObjectListener();
			// The duration covers this call alone, from the start timestamp to the moment it
			// returns.
			ExtendedCallResult pluginResponse = pluginJobService.execute(pluginRequest);
			long durationMs = DatetimeUtils.getCurrentDatetime().getMillis() - start.getMillis();
			// Printed for each logged field of a null response or of missing reason info.
			String NA = Lang.get("common.na");
			alerter.l7info("services.jobrunner.jo.action.vm.processing.call.finish", (pluginResponse == null ? NA : pluginResponse.getResult()),
			        (pluginResponse == null ? NA : pluginResponse.canRetry()), (pluginResponse == null || pluginResponse.getReasonInfo() == null ? NA : pluginResponse.getReasonInfo().getReason()),
			        (pluginResponse == null || pluginResponse.getReasonInfo() == null ? NA : Utils.getDescription(pluginResponse.getReasonInfo().getException())),
			        RenderingUtils.prettyMilliseconds(durationMs));

			// The progress listener's last report feeds both the response and the statistics log.
			JobStateInfo lastReport = pluginRequest.getJobProgressListener().getLastReport();
			RunDataCopyResponse response = createPluginCallResponse(pluginResponse, durationMs, lastReport);
			logDataCopyResults(jobObjectRunContext, jobRunContext, lastReport);
			// Runs after the response is built so the recorded reason is the one copied from
			// reasonInfo.
			accountFailureReason(jobObjectRunContext, response);

			return response;

		} catch (Throwable t) {
			// Any throwable, including FeatureNotSupportedException for an unknown plugin result,
			// becomes a non-retryable failure with the throwable as its reason.
			alerter.error(t);
			return RunDataCopyResponse.failed(false).setReason(t);
		} finally {
			if (volatileListener != null) {
				// The cast requires the request's listener to be an
				// AbstractJobVolatileObjectListener; its active objects are queued for postRun to
				// mark obsolete.
				nonRemovedVolatileObjects.addAll(((AbstractJobVolatileObjectListener) volatileListener).getActiveObjects());
			}
		}

	}

	/**
	 * A null result is a retryable failure with a fixed message, OK succeeds, FAILED carries a
	 * reason and plugin event id, STOPPED keeps the plugin's retry flag, and any other result type
	 * throws.
	 */
	private RunDataCopyResponse createPluginCallResponse(ExtendedCallResult pluginResponse, long durationMs, JobStateInfo lastReport) {
		RunDataCopyResponse response;
		if (pluginResponse == null) {
			response = RunDataCopyResponse.failed(true).setReason(Lang.get("services.jobrunner.jo.action.vm.processing.call.failed.empty"));
		} else {
			ExtendedCallResult.ReasonInfo reasonInfo = pluginResponse.getReasonInfo();
			switch (pluginResponse.getResult()) {
			case OK:
				response = RunDataCopyResponse.succeeded();
				break;
			case FAILED:
				// The exception description wins over the reason enum name, and the text stays
				// empty when neither exists; for example, reason info holding only a reason enum
				// yields that enum's name.
				String reason = "";
				if (reasonInfo != null) {
					if (reasonInfo.getException() != null) {
						reason = Utils.getDescription(reasonInfo.getException());
					} else if (reasonInfo.getReason() != null) {
						reason = reasonInfo.getReason().name();
					}
				}
				// The plugin event id lets createResponse ask whether the error concerns the
				// target repository; it is null when the result has no event.
				response = RunDataCopyResponse.failed(pluginResponse.canRetry()).setReason(reason)
				        .setPluginEventId(pluginResponse.getEvent() != null ? pluginResponse.getEvent().getId() : null);
				break;
			case STOPPED:
				response = RunDataCopyResponse.stopped(pluginResponse.canRetry());
				break;

			default:
				throw new FeatureNotSupportedException("plugin response type is not supported");
			}
			// The plugin reason is copied for OK, FAILED and STOPPED alike, and
			// accountFailureReason later adds it to the history.
			if (reasonInfo != null) {
				response.setPluginReason(reasonInfo.getReason());
			}
		}
		// Applied on every path that reaches here, including the null-result failure, so each
		// response carries the last progress report and the call duration.
		response.setLastPluginJobState(lastReport).setDurationMs(durationMs);
		return response;
	}

	/**
	 * Returns the plugin job of the last data copy request, or null if there is
	 * none.
	 */
	protected Job getLastPluginJob() {
		// Null when no data copy call has run or the last one was already closed, since
		// closeLastPluginCall clears the field.
		if (runDataCopyRequest != null && runDataCopyRequest.getPluginRequest() != null) {
			return runDataCopyRequest.getPluginRequest().getJob();
		}
		return null;
	}

	/**
	 * Closes the stored plugin job with the same listeners used to execute it; returns at once
	 * when nothing is stored, and wraps any failure, including one from the plugin's close, in a
	 * JobRunnerException.
	 */
	protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
		if (runDataCopyRequest == null) {
			return;
		}
		try {
			JobService pluginJobService = runDataCopyRequest.getPluginJobService();
			ExecuteJobRequest pluginRequest = runDataCopyRequest.getPluginRequest();
			Job pluginJob = pluginRequest.getJob();
			// A stateful plugin job receives the custom state of the source object returned by
			// gr.reattach before the close.
			if (pluginJob instanceof StatefulJob) {
				sourceObject = gr.reattach(sourceObject);
				((StatefulJob) pluginJob).setCustomState(sourceObject.getCustomState());
			}

			alerter.l7info("services.jobrunner.jo.action.vm.processing.closing", pluginJob.toString());
			CloseJobRequest closeJobRequest = new CloseJobRequest().setJob(pluginJob).setCustomStateListener(pluginRequest.getCustomStateListener())
			        .setStopListener(pluginRequest.getJobStopListener()).setJobVolatileObjectListener(pluginRequest.getJobVolatileObjectListener())
			        .setJobEventListener(pluginRequest.getJobEventListener());
			// Only the session listener is set conditionally; the other listeners are passed on as
			// they are, even when null.
			if (pluginRequest.getJobSessionListener() != null) {
				closeJobRequest.setJobSessionListener(pluginRequest.getJobSessionListener());
			}
			pluginJobService.close(closeJobRequest);

			// Cleared only after close returns, so a failed close leaves the request stored and a
			// second call retries it.
			runDataCopyRequest = null;
			alerter.l7info("services.jobrunner.jo.action.vm.processing.closing.done");
		} catch (Throwable t) {
			throw new JobRunnerException(t);
		}

	}

	/**
	 * FAILED keeps the reason, the retry flag and the plugin event id, and asks the federated
	 * error service whether the error concerns the target repository. STOPPED keeps only the retry
	 * flag, OK, SKIPPED and SKIP_RUN carry nothing more, and unknown types throw.
	 */
	protected RunJobObjectActionResponse createResponse(RunDataCopyResponse original) {
		RunJobObjectActionResponse response;
		switch (original.getResult()) {
		case OK:
			response = RunJobObjectActionResponse.succeeded();
			break;
		case FAILED:
			response = RunJobObjectActionResponse.failed().setReason(original.getReason()).setCanRetry(original.getRetry())
					.setRelatedToTargetRepository(federatedErrorHandingService.isErrorRelatedToTargetRepository(original.getPluginEventId()))
					.setPluginEventId(original.getPluginEventId());
			break;
		case SKIPPED:
			response = RunJobObjectActionResponse.skipped();
			break;
		case STOPPED:
			response = RunJobObjectActionResponse.stopped().setCanRetry(original.getRetry());
			break;
		case SKIP_RUN:
			response = RunJobObjectActionResponse.skipRun();
			break;
		default:
			throw new FeatureNotSupportedException("unsupported response type: " + original.getResult());
		}
		return response;
	}

	/**
	 * Acceleration applies only when the job option is not NONE and the target transporter differs
	 * from the source. For example, a non-NONE option with equal ids, or a null target, gives
	 * NONE; a non-null target needs a non-null source. The option is converted to the plugin
	 * constants enum.
	 */
	protected JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode(TransporterHost sourceNode, TransporterHost targetNode,
	        com.company.product.services.job.management.core.model.Job job, Identifiable sourceObject, boolean skipAlarm) {
		JobOptions.NETWORK_ACCELERATION_MODE networkAccelerationMode = job.getJobOptions().getNetworkAccelerationMode();
		if (JobOptions.NETWORK_ACCELERATION_MODE.NONE.equals(networkAccelerationMode)) {
			return JobConstants.NETWORK_ACCELERATION_MODE.NONE;
		}

		boolean useCompression = targetNode != null && !targetNode.getId().equals(sourceNode.getId());
		return useCompression ? DtoHelperService.convertTo(JobConstants.NETWORK_ACCELERATION_MODE.class, networkAccelerationMode)
		        : JobConstants.NETWORK_ACCELERATION_MODE.NONE;
	}

	/**
	 * Encryption is off when the job option is NONE; otherwise it is on, except for jobs other
	 * than real-time replication whose source and target transporters share an id. A null target
	 * with an encryption option therefore means on.
	 */
	protected boolean isUseEncryptionMode(TransporterHost sourceNode, TransporterHost targetNode,
	        com.company.product.services.job.management.core.model.Job job, Identifiable sourceObject) {
		if (JobOptions.ENCRYPTION_MODE.NONE.equals(job.getJobOptions().getEncryptionMode())) {
			return false;
		}

		if (com.company.product.services.job.management.core.model.Job.TYPE.REAL_TIME_REPLICATION != job.getType() && targetNode != null
		        && targetNode.getId().equals(sourceNode.getId())) {
			return false;
		}
		return true;
	}

	/**
	 * Retrieves data copy external state, creates it if absent, and adds the
	 * last plugin reason (NONE if there is no reason) to the failure reason
	 * history
	 */
	private void accountFailureReason(JobObjectRunContext jobObjectRunContext, RunDataCopyResponse response) {
		// A null context skips recording.
		if (jobObjectRunContext == null) {
			return;
		}
		DataCopyExternalState state = jobObjectRunContext.getActionState(DataCopyExternalState.class);
		if (state == null) {
			// The new state is registered with the context before use, so later calls and
			// getLastFailureReason find the same history.
			jobObjectRunContext.addActionState(state = new DataCopyExternalState());
		}
		ExtendedCallResult.REASON lastReason = response.getPluginReason();
		// One entry is appended per recorded plugin call, with NONE written when the response has
		// no plugin reason.
		state.getPluginFailureReasonHistory().add((lastReason != null ? response.getPluginReason() : ExtendedCallResult.REASON.NONE));
	}

	/**
	 * Returns the last record in underlying {@link DataCopyExternalState}
	 * <p>
	 * If there is no data copy state it returns NONE.
	 *
	 * @return last failure reason
	 */
	protected ExtendedCallResult.REASON getLastFailureReason(JobObjectRunContext jobObjectRunContext) {
		// Reads the newest entry, at index size minus one, of the failure reason history.
		DataCopyExternalState state = jobObjectRunContext.getActionState(DataCopyExternalState.class);
		return state == null ? ExtendedCallResult.REASON.NONE : state.getPluginFailureReasonHistory().get(state.getPluginFailureReasonHistory().size() - 1);
	}

	/**
	 * Logs data copy statistics<br>
	 * This operation is called after every data copy call to plugin so we should
	 * handle exception here
	 */
	private void logDataCopyResults(JobObjectRunContext jobObjectRunContext, JobRunContext jobRunContext, JobStateInfo lastReport) {
		// Any failure while gathering statistics is logged and swallowed, so it cannot alter the
		// data copy response already built.
		try {
			if (lastReport != null) {
				Long copied = null;
				Long copiedUncompressed = null;
				// Byte counts exist only for DataTransferInfo reports; other reports log NA for
				// both sizes and both speeds.
				if (lastReport instanceof DataTransferInfo) {
					copied = ((DataTransferInfo)lastReport).getTotalCopied();
					copiedUncompressed = ((DataTransferInfo)lastReport).getTotalCopiedUncompressed();
				}
				long dataCopyDurationS = 0;
				// Duration comes from the child data copy start and end times of the current
				// step's runtime info; without both contexts it stays 0.
				if (jobObjectRunContext != null && jobRunContext != null) {
					StepRuntimeInfo runtimeStepInfo = jobRunContext.getJobRunStatistics().getStepRuntimeInfo((jobObjectRunContext.getJobExecutionStep().getId()));
					DateTime start = runtimeStepInfo.getChildDataCopyStartTime();
					DateTime end = runtimeStepInfo.getChildDataCopyEndTime();
					Interval dataCopyDuration;
					// Swapping reversed timestamps makes the interval length the absolute
					// difference; for example, start 10:05 and end 10:00 give 300 seconds.
					if (start != null && end != null && start.isAfter(end)) {
						// period check requires start <= end
						dataCopyDuration = new Interval(end, start);
					} else {
						dataCopyDuration = new Interval(start, end);
					}
					// Integer division drops leftover milliseconds, so 1999 ms logs as 1 second.
					dataCopyDurationS = dataCopyDuration.toDurationMillis() / 1000L;
				}

				// Speeds divide bytes by seconds, using 1 when the duration is 0, so 5000 bytes
				// over 0 s is rendered from 5000 bytes per second.
				alerter.l7info("services.jobrunner.jo.action.vm.processing.call.stats", lastReport.getState(),
						(copied != null ? copied : Lang.get("common.na")),
						(copiedUncompressed != null ? copiedUncompressed : Lang.get("common.na")),
						dataCopyDurationS,
						(copied != null
						        ? RenderingUtils.prettySpeedToBiPSFromBytePS(null, copied / (dataCopyDurationS==0 ? 1 : dataCopyDurationS))
								: Lang.get("common.na")),
						(copiedUncompressed != null 
								? RenderingUtils.prettySpeedToBiPSFromBytePS(null, copiedUncompressed / (dataCopyDurationS==0 ? 1 : dataCopyDurationS))
								: Lang.get("common.na")));
			}

		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Null when the run has no job schedule.
	 */
	protected String getScheduleName(JobRunContext jobRunContext) {
		if (jobRunContext.getJobSchedule() != null) {
			return jobRunContext.getJobSchedule().getScheduleName();
		} else {
			return null;
		}

	}

	/**
	 * Null without a schedule or without an immutable keep count; otherwise the count converted
	 * from days to minutes, or the raw count when the system setting treats days as minutes.
	 */
	protected Integer getKeepImmutableSavepointCountInMinutes(JobRunContext jobRunContext) {
		JobScheduleProperties jobSchedule = jobRunContext.getJobSchedule();
		// A one-element array lets the anonymous closure write the result, since captured locals
		// must be effectively final.
		final Integer[] minutes = { null };
		if (jobSchedule != null) {
			final Integer days = jobSchedule.getKeepImmutableSavepointCount();
			if (days != null) {
				// The setting is read inside a closure run through runAsMasterSystemNoException.
				new RunAsClosure() {
					@SuppressWarnings("unchecked")
					@Override
					public <T> T execute() throws Exception {
						Boolean treatDaysAsMinutes = settingsService.getBooleanValue("system.job.run.test.treat.immutable.days.as.minutes", false);
						// For example, a count of 2 becomes DatetimeUtils.toMinutes(2), while with
						// the setting on it is used as 2 minutes.
						minutes[0] = treatDaysAsMinutes ? days : DatetimeUtils.toMinutes(days);
						return null;
					}
				}.runAsMasterSystemNoException();
			}
		}
		return minutes[0];
	}

	protected AbstractRequest.INITIATOR getCurrentInitiator(JobRunContext jobRunContext) {
		// Scheduled runs count as SCHEDULE, all other runs as USER.
		return jobRunContext.isScheduledRun() ? AbstractRequest.INITIATOR.SCHEDULE : AbstractRequest.INITIATOR.USER;
	}

	/**
	 * Fills savepoint metadata for the source item from the job's uuid and name and the
	 * execution's schedule name; job retention applies when schedule retention is off.
	 */
	protected CreateSavepointMetadataRequest createSourceVmMetadataRequest(JobExecution jobExecution, DateTime jobStart, Identifiable sourceItem) {
		jobExecution = gr.reattach(jobExecution);
		com.company.product.services.job.management.core.model.Job job = jobExecution.getJob();
		CreateSavepointMetadataRequest sourceVmMetadataRequest = new CreateSavepointMetadataRequest(sourceItem).setJobUuid(job.getUuid()).setJobName(job.getName())
		        .setUseJobRetention(!job.getScheduleRetention()).setJobScheduleName(jobExecution.getSummary().getScheduleName());
		// A positive custom keep count sets an expiry computed from the job start, keep type and
		// count, and protects the savepoint until then; null or zero leaves expiry unset.
		if (jobExecution.getCustomKeepSavepointCount() != null && jobExecution.getCustomKeepSavepointCount() > 0) {
			DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(jobStart, jobExecution.getCustomKeepSavepointType(),
					jobExecution.getCustomKeepSavepointCount());
			sourceVmMetadataRequest.setExpired(expired).setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
		}
		return sourceVmMetadataRequest;
	}

	/**
	 * Picks the target backup object and custom state the plugin starts from. Backup jobs read
	 * FederatedBackupState, backup copy jobs FederatedBackupCopyState, and other types use
	 * neither.
	 */
	protected GetTargetInfoResponse getTargetInfo(JobObjectRunContext jobObjectRunContext, SourceObject sourceObject) {
		BackupObject targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
		FederatedBackupState federatedBackupState = null;
		if (com.company.product.services.job.management.core.model.Job.TYPE.BACKUP.equals(jobObjectRunContext.getJob().getType())) {
			federatedBackupState = jobObjectRunContext.getActionState(FederatedBackupState.class);
		} else if (com.company.product.services.job.management.core.model.Job.TYPE.BACKUP_COPY.equals(jobObjectRunContext.getJob().getType())) {
			federatedBackupState = jobObjectRunContext.getActionState(FederatedBackupCopyState.class);
		}
		// When the target member changes, no custom state is passed and the empty-member uuid goes
		// along as the custom target backup uuid.
		if (federatedBackupState != null && federatedBackupState.isChangeTargetMember()) {
			if (federatedBackupState.getBackupObjectUuidForEmptyMember() != null) {
				// Special case when there is no backup object in recovery
				// repository, so just told plugin to go without backupObject to
				// take it's initial state. (Not to take last state)
				targetItem = null;
			}
			return new GetTargetInfoResponse().setTarget(targetItem).setCustomState(null).setCustomTargetBackupUuid(federatedBackupState.getBackupObjectUuidForEmptyMember());
		} else {
			// Without a member change, the plugin gets the source object's target and its saved
			// custom state.
			return new GetTargetInfoResponse().setTarget(targetItem).setCustomState(sourceObject.getCustomState()).setCustomTargetBackupUuid(null);
		}

	}

	/**
	 * Non-federated repositories are returned directly; for federated ones, the repository that
	 * actually holds the selected savepoint is loaded by id.
	 */
	protected BackupRepository getSourceRecoveryRepository(BackupObject sourceBackupObject, SavepointSelectionResponse spSelectionResult) {
		BackupRepository backupRepository = sourceBackupObject.getRepository();
		if (!backupRepository.isFederatedRepository()) {
			return backupRepository;
		}
		return gr.get(BackupRepository.class, spSelectionResult.getSavepoint().getActualRepositoryId());
	}

	protected void validateCompatibleTransporter(com.company.product.services.job.management.core.model.Job job, Identifiable sourceItem,
	        TransporterHost sourceTransporter, TransporterHost targetTransporter) throws JobRunnerException {
		// A non-null element in the pair marks that transporter as incompatible, and the raised
		// event receives both elements.
		Pair<TransporterHost, TransporterHost> notCompatibleTransporterResponse =
				savepointEncryptionOptionsService.collectIncompatibleTransporter(sourceTransporter, targetTransporter);
		// The alarm is raised before the throw, so the run stops with a JobRunnerException only
		// after the event is sent.
		if (notCompatibleTransporterResponse.getOne() != null || notCompatibleTransporterResponse.getTwo() != null) {
			alarm(new EventBecr009(job, sourceItem, describe(job), notCompatibleTransporterResponse.getOne(), notCompatibleTransporterResponse.getTwo()));
			throw new JobRunnerException("Feature does not support");
		}

	}

}
