/*
 * Boots a Hyper-V VM from a backup for screenshot verification as one job-object action, then
 * removes it in a later cleanup step. run builds a VmBootJobImpl in preparePluginCall inside a
 * readAndReturn closure and passes it to the plugin job service through runDataCopyCall. On an ok
 * or stopped result, run stores the recovered VM identifier in the object context as a
 * VmVerificationDataCopyState. runCleanupAfterMainRun goes on only when that state exists, and
 * repeats the same plugin call with the destroy flag set, so it depends on a prior main run. Both
 * paths catch any Throwable, report it to the alerter and return a non-retryable failure.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.FlashBootMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.VmBootJobImpl;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobPluginEventListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobVerificationCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * VM verification for Hyper-V Plugin
 */
@Component(VmVerificationDataCopy.BEAN_NAME)
@Scope("prototype")
public class VmVerificationDataCopy extends AbstractDataCopyHyperv implements SupportsCleanupJoRun {

	public static final String BEAN_NAME = "HypervVmVerificationDataCopy";

	@Autowired
	private SavepointService savepointService;

	@Autowired
	private BackupRepositoryService backupRepositoryService;

	/**
	 * Job types that run and runCleanupAfterMainRun pass to assertSupportedJob before doing any
	 * other work.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
			Job.TYPE.BACKUP,
			Job.TYPE.BACKUP_COPY
	);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();

			//check if vm verification is enabled, otherwise skip
			if (jobObjectRunContext.isSkipVmVerification()) {
				// This check comes before assertSupportedJob, so a job with verification skipped
				// returns skipped whatever its type.
				return RunJobObjectActionResponse.skipped();
			}

			JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
			Job job = jobObjectRunContext.getJob();

			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
			JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
			// The job's start time, which preparePluginCall converts to the job's resolved time
			// zone for the plugin job's start dates.
			DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

			HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

			SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

			// The backup object behind the job object's target vid; its hypervisor type selects
			// the plugin job service passed below.
			BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getTargetVid());

			// discard is false here, so the plugin job is built with destroy off and the booted VM
			// stays until the cleanup call.
			ExecuteJobRequest prepareResponse = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					return (T) preparePluginCall(jobObject, jobExecution, executionStartTime, request.getJobObjectRunListener(), false);
				}
			});

			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
					.setSrcInfo(srcInfo)
					.setPluginRequest(prepareResponse)
					.setPluginJobService(holder.getJobService(sourceItem.getHvType()))
					.setContext(jobObjectRunContext);

			// The response carries the last plugin job state, which analyzeTargetObject reads to
			// find the recovered VM.
			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

			RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

			// Only ok or stopped outcomes are analyzed; any other outcome records no action state,
			// so the later cleanup returns skipped.
			if (response.isOk() || response.isStopped()) {
				analyzeTargetObject(runDataCopyResponse, jobObjectRunContext, srcInfo, response.isStopped());
			}

			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			// Marked non-retryable, so this action is not retried after any failure, including
			// exceptions thrown by preparePluginCall.
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
	}

	@Override
	public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
			Job job = jobObjectRunContext.getJob();

			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
			JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

			// The state exists only if analyzeTargetObject recorded a recovered VM identifier
			// during run. Without it there is nothing to destroy, so cleanup ends here, after the
			// job-type check and the reattach calls.
			if (!jobObjectRunContext.hasActionState(VmVerificationDataCopyState.class)) {
				return RunJobObjectActionResponse.skipped();
			}

			DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

			HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

			SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

			BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getTargetVid());

			ExecuteJobRequest prepareResponse = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					// discard is true, so the otherwise identical plugin job is sent with its
					// destroy flag set.
					return (T) preparePluginCall(jobObject, jobExecution, executionStartTime, request.getJobObjectRunListener(), true);
				}
			});

			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
					.setSrcInfo(srcInfo)
					.setPluginRequest(prepareResponse)
					.setPluginJobService(holder.getJobService(sourceItem.getHvType()))
					.setContext(jobObjectRunContext);

			// The response is ignored; a failure here reaches the caller only as a thrown
			// exception caught below.
			runDataCopyCall(runDataCopyRequest);

			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
	}

	/**
	 * Both weights are fixed constants and do not depend on the context passed in.
	 */
	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		return CommonConstants.SCREENSHOT_VERIFICATION_DATA_COPY_WEIGHT;
	}

	@Override
	public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
		return CommonConstants.SCREENSHOT_VERIFICATION_DATA_COPY_OTHER_WEIGHT;
	}

	/**
	 * Builds the plugin request in a fixed order. It resolves the source repository and
	 * transporter, selects the savepoint and resolves the target host. It then maps the disks,
	 * checks encryption, fills the VmBootJobImpl and attaches progress, custom-state, stop, event
	 * and lock listeners. discard becomes the job's destroy flag.
	 */
	private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution , DateTime startTime, JobObjectRunListener jobObjectRunListener, boolean discard) throws Exception {
		// The job object and execution are reattached here because they were loaded outside this
		// read closure.
		jobObject = gr.reattach(jobObject);
		Job job = jobObject.getJob();
		jobExecution = gr.reattach(jobExecution);
		VmBootJobImpl pluginJob = new VmBootJobImpl();

		BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getTargetVid());

		BackupRepository sourceRepository = sourceItem.getRepository();

		// For a federated repository, the repository that actually holds the data is looked up
		// from the backup object and the savepoint vid.
		if (sourceRepository.isFederatedRepository()) {
			sourceRepository = backupRepositoryService.getActualBackupRepository(sourceItem, jobObject.getSavepointVid());
		}

		TransporterHost sourceTransporter = sourceRepository.getTransporterHost();

		TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);

		Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
		// When fromVid returns null, selectSavepoint is given a null savepoint id.
		SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

		// The verification target host comes from the job options, not from the backup object.
		HypervHost targetLu = InventoryUtils.getExisting(gr, job.getJobOptions().getVmVerificationTargetVid());
		HypervDiscoveryItem targetDi = targetLu.getDiscoveryItem();
		TargetHostInfo targetHostInfo = hypervPluginDtoHelperService.toPluginTargetHostType(targetDi, targetLu, gr);

		// createDiskMapping throws when no savepoint was selected. Because it runs first, the
		// later getSavepoint() calls for encryption and the savepoint UUID always have a
		// savepoint.
		List<String> vdiskList = createDiskMapping(spSelectionResult);
		String targetVmVerificationStoragePath = job.getJobOptions().getVmVerificationStoragePath();

		// Holds the storage path, an empty map and the disk identifiers in savepoint order.
		FlashBootMappingInfo mappingInfo = new FlashBootMappingInfo(targetVmVerificationStoragePath, Collections.emptyMap(), vdiskList);

		String targetVmName = createTargetName(sourceItem.getName());

		String annotation = Lang.get("hyperv.services.job.execution.annotation",
				BrandingResolver.getApplicationName(),
				RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10())
		);

		DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
		// A new random UUID is made on each call, so the run and cleanup requests carry different
		// UUIDs.
		String uuid = UUID.randomUUID().toString();

		BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(
				spSelectionResult.getSavepoint(),
				job.getJobOptions().getEncryptionPasswordId()
		);
		// An encrypted savepoint that needs a password raises an EventBecr002 alarm and aborts the
		// action. An encrypted savepoint that needs no password goes on only after the transporter
		// compatibility check.
		if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
			alarm(new EventBecr002(job, sourceItem, describe(job)));
			throw new JobRunnerException("Feature does not support");
		}
		if (backupEncryptionInfo.isUseBackupEncryption()) {
			validateCompatibleTransporter(job, sourceItem, sourceTransporter, null);
		}

		// setPowerVmOn(true) and setScreenshotVerification(true) are fixed for every call; only
		// destroy changes between run and cleanup.
		pluginJob.setName(job.getName())
				.setInitialAnnotation(annotation)
				.setUuid(uuid)
				.setJobStartDate(jobStart)
				.setSourceTransporter(sourceTransporterInfo)
				.setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, sourceRepository, false))
				.setTargetHostInfo(targetHostInfo)
				.setBackupObjectUuid(sourceItem.getUuid())
				.setMappingInfo(mappingInfo)
				.setTargetVmName(targetVmName)
				.setSavepointUuid(spSelectionResult.getSavepoint().getUuid())
				.setPowerVmOn(true)
				.setScreenshotVerification(true)
				.setDestroy(discard)
				.setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils
						.getTimestampFormat10()))
				.setProxyTransporter(PluginDtoHelperService.toPluginType(gr, job.getJobOptions().getProxyTransporterHost()))
				.setBackupEncryptionInfo(backupEncryptionInfo);

		// The verification custom state saved on the job object is handed to the plugin; the
		// custom-state listener below is built with this job object's id.
		pluginJob.setCustomState(jobObject.getVerificationCustomState());

		// One system account is shared by every listener and by the lock service built below.
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
		JobVerificationCustomStateListenerImpl csl = new JobVerificationCustomStateListenerImpl(alerter, runAsService, gr, jobObject.getId(), accountInfo);
		PluginEventListener jel = new HypervJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, null, targetVmName, InventoryTypeService.toVid(sourceRepository), null);

		// Locks taken by the plugin are owned by the job and tagged with the FLASH_BOOT reason.
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.FLASH_BOOT, accountInfo);
		return new ExecuteJobRequest()
				.setJob(pluginJob)
				.setJobProgressListener(jpl)
				.setCustomStateListener(csl)
				.setJobStopListener(getPluginStopListener())
				.setJobEventListener(jel)
				.setLockService(pluginLockService);
	}

	/**
	 * A fixed suffix is appended, e.g. "web01" becomes "web01-recovered-only-for-sv"; run and
	 * cleanup use the same name.
	 */
	private String createTargetName(String sourceName) {
		return sourceName + "-recovered-only-for-sv";
	}

	/**
	 * Acts only when the last plugin state is a BackupRecoveryFinishedJobStateInfo; a null or
	 * other state records nothing. A null VM identifier is allowed only after a stop; otherwise it
	 * throws with the source object's name.
	 */
	private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObjectRunContext context, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
		JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
		if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
			BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
			if (finishedJob.getRecoveredVmIdentifier() == null) {
				if (wasStopped) {
					return; //when stopped recovered vmIdentifier is null, so exception should not be thrown
				} else {
					throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.sv.no.vm2", srcInfo.getName()));
				}
			}
			// This state is what allows runCleanupAfterMainRun to proceed and destroy the
			// verification VM.
			context.addActionState(new VmVerificationDataCopyState(finishedJob.getRecoveredVmIdentifier()));
		}
	}

	/**
	 * Throws when the selection has no savepoint. Otherwise it returns each virtual disk's
	 * identifier in the savepoint's order, so a savepoint with no disks yields an empty list.
	 */
	private List<String> createDiskMapping(SavepointSelectionResponse spSelectionResult) throws JobRunnerException {
		if (!spSelectionResult.hasSavepoint()) {
			throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.recovery.no.sp"));
		}
		return spSelectionResult.getSavepoint().getVirtualDisks()
				.stream()
				.map(Disk::getDiskIdentifier)
				.collect(Collectors.toList());
	}
}
