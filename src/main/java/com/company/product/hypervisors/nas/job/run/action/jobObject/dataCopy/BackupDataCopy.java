/*
 * Runs the data-copy step of a backup job for one network file share job object. run checks the
 * job type, builds a plugin job request through createDataCopyRequest and preparePluginCall, sends
 * it with runDataCopyCall, and repeats the copy once if savepoint corruption is detected. The
 * response is then handed to dataCopyProcessingService for target analysis. The runCount field
 * grows after every run, with or without an exception, and feeds the disk-count decision on later
 * runs of the same instance. closeLastPluginCall records the resolved target backup object on the
 * last plugin job before the superclass closes it.
 */
package com.company.product.hypervisors.nas.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.nas.common.FileShareHostInfo;
import com.company.product.api.plugin.plugins.nas.job.backup.NasBackupJob;
import com.company.product.api.plugin.plugins.nas.job.backup.NasMetadata;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.job.run.action.jobObject.listener.NasJobPluginEventListener;
import com.company.product.hypervisors.nas.job.run.action.jobObject.listener.NasJobVolatileObjectListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.GetTargetInfoResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSavepointMetadataListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * this action takes care of backing up network file shares.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractDataCopy {

	/**
	 * Name under which this prototype-scoped bean is registered; prototype scope gives each Spring
	 * lookup its own instance, so runCount is kept per instance.
	 */
	public static final String BEAN_NAME = "NasBackupDataCopy";

	/**
	 * Only BACKUP jobs pass the assertSupportedJob check in run.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

	/**
	 * Count of finished run calls on this instance, passed to determineProcessedDiskCount; the
	 * first run sees 0, and a second run on the same instance sees 1.
	 */
	private int runCount = 0;

	public BackupDataCopy() {
	}

	/**
	 * Never throws: any Throwable, including a failed type check or a failed cast, is sent to
	 * alerter and turned into a failed response marked as retryable.
	 */
	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			// get run context
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext,
					request.getJobObjectRunListener());
			RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
			// Stopped runs are analyzed as well as successful ones, with isStopped passed along;
			// failed responses skip target analysis entirely.
			if (response.isOk() || response.isStopped()) {

				JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
				// The job execution is loaded only to take the schedule name from its summary for
				// the analysis call.
				JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

				// The last plugin job is cast to NasBackupJob, the plugin job type that
				// preparePluginCall builds.
				dataCopyProcessingService.analyzeBackupObjectTarget(runDataCopyResponse,
								jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(),
								response.isStopped(), null, jobObjectRunContext.getJobExecutionStep(),
								(NasBackupJob) getLastPluginJob(), jobExecution.getSummary().getScheduleName(),
								getKeepImmutableSavepointCountInMinutes(jobRunContext),
								getTargetStorageVid(jobObjectRunContext));
			}

			// Only a fully successful run reports the DIFF_TRACKING change; a stopped run is
			// analyzed but does not report it.
			if (response.isOk())
				request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);

			return response;

		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		} finally {
			// Incremented in finally so that failed runs also count toward the next
			// determineProcessedDiskCount call.
			runCount++;
		}
	}

	/**
	 * Both weight methods return fixed constants and ignore the context they are given.
	 */
	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		return CommonConstants.NAS_BACKUP_DATA_COPY_WEIGHT;
	}

	@Override
	public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
		return CommonConstants.NAS_BACKUP_DATA_COPY_OTHER_WEIGHT;
	}

	/**
	 * The second copy builds a fresh request instead of reusing the first one, so it gets a new
	 * plugin job with a new UUID and reads the target info and last failure reason again. Its
	 * response is returned without another corruption check, so at most two copies run per call.
	 */
	private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext,
			JobObjectRunListener jobObjectRunListener) throws Exception {
		RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext,
				getLastFailureReason(jobObjectRunContext), jobObjectRunListener);

		RunDataCopyResponse response = runDataCopyCall(request);
		SourceObject sourceObject = jobObjectRunContext.getSourceObject();

		if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity)) {
			request = createDataCopyRequest(jobObjectRunContext,
					getLastFailureReason(jobObjectRunContext), jobObjectRunListener);

			// run the data copy once more after savepoint corruption was detected
			response = runDataCopyCall(request);
		}

		return response;
	}

	/**
	 * creates a RunDataCopyRequest carrying the prepared plugin job request
	 *
	 * @throws Exception
	 */
	private RunDataCopyRequest createDataCopyRequest(JobObjectRunContext jobObjectRunContext,
			final ExtendedCallResult.REASON lastPluginFailureReason, final JobObjectRunListener jobObjectRunListener)
			throws Exception {
		// The source object must be a JobObject; any other type fails the cast, and run catches
		// that as a retryable failure.
		final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
		// The plugin holder comes from the job-level parent context. The transporter selection and
		// backup mode come from this job object's context, so those earlier actions must have
		// stored their state before this step, or the later dereferences fail.
		HypervisorPluginHolder holder = jobObjectRunContext.getParentContext()
				.getActionState(HypervisorPluginHolder.class);

		final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext
				.getActionState(SelectAndLockTransportersResponse.class);

		final JobExecution jobExecution = gr.get(JobExecution.class,
				jobObjectRunContext.getParentContext().getJobExecutionId());

		SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
		JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

		final DateTime executionStartTime = jobObjectRunContext.getParentContext().getJobRunStatistics()
				.getJobStarted();
		final SelectBackupModeResponse backupModeResponse = jobObjectRunContext
				.getActionState(SelectBackupModeResponse.class);
		// The first argument is true only when the last plugin failure was
		// GENERIC_TRANSPORTER_ERROR; it is combined with the allocated transporter load and
		// runCount.
		final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
				ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
				detectionResponse.getAllocatedLoad(), runCount);

		// preparePluginCall runs inside gr.readAndReturn; the values it needs are captured in
		// final locals beforehand because the anonymous closure can only use effectively final
		// variables.
		ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				return (T) preparePluginCall(jobObject, jobExecution, detectionResponse.getSourceTransporter(),
						detectionResponse.getTargetTransporter(), executionStartTime, disksToProcess,
						jobObjectRunListener, jobObjectRunContext, backupModeResponse.isFullBackup(),
						backupModeResponse.getFullBackupMode());
			}
		});

		// The plugin job service is picked by the source's hypervisor type from the same holder
		// that supplied nothing else here.
		return new RunDataCopyRequest().setSrcInfo(srcInfo)
				.setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService)
				.setContext(jobObjectRunContext);
	}

	/**
	 * When a plugin job exists and the source object's target vid resolves to a backup object,
	 * that object's uuid and name are set as the plugin job's target. The reattached source
	 * object, not the original argument, is what goes on to the superclass.
	 */
	@Override
	protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
		com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();

		if (pluginJob != null) {
			sourceObject = gr.reattach(sourceObject);
			if (sourceObject.getTargetVid() != null) {
				BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
				if (bo != null) {
					((NasBackupJob) pluginJob).setTargetBackupObject(
							new JobObjectInfo(bo.getUuid(), bo.getName()));
				}
			}
		}

		super.closeLastPluginCall(sourceObject);
	}
	/**
	 * Builds the NasBackupJob and every listener the plugin needs, reading inventory through gr.
	 * It expects to run inside the read closure from createDataCopyRequest.
	 */
	private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
			TransporterHost sourceTransporter, TransporterHost targetTransporter, DateTime startTime,
			int disksToProcess, JobObjectRunListener jobObjectRunListener, JobObjectRunContext jobObjectRunContext,
			boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode) throws Exception {
		// Both entities were loaded outside this closure, so they are reattached before their
		// associations such as the job and component mappings are read.
		jobObject = gr.reattach(jobObject);

		Job job = jobObject.getJob();
		jobExecution = gr.reattach(jobExecution);

		List<String> excludedItems = null;
		NasBackupJob pluginJob = new NasBackupJob();

		NasFileShare sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
		NasDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();

		// Each component mapping's source identifier becomes one source folder to back up.
		List<String> sourceFolders = new ArrayList<>();
		for(JobObjectComponentMapping cm: jobObject.getComponentMappings()){
			sourceFolders.add(cm.getSourceIdentifier());
		}

		// When there are no component mappings, a single "." entry is sent, so the folder list is
		// never empty.
		if(sourceFolders.isEmpty()){
			sourceFolders.add(".");
		}

		// Exclusions are stored as one newline-separated string, and blank lines are dropped; for
		// example "a\n\nb" becomes [a, b]. A null or empty string leaves excludedItems null rather
		// than an empty list.
		if(jobObject.getExcludedItems() != null && !jobObject.getExcludedItems().isEmpty()){
			excludedItems = Arrays.stream(jobObject.getExcludedItems().split("\n"))
					.filter(s-> !s.isEmpty()).collect(Collectors.toList());
		}

		// Credentials and mount options come from the discovery item. A CIFS share maps to CIFS,
		// and every other connection type maps to NFS.
		FileShareHostInfo fileShareHostInfo = new FileShareHostInfo(
				sourceItem.getName(),
				sourceItem.getDiscoveryItem().getUsername(),
				sourceItem.getDiscoveryItem().getPassword(),
				sourceItem.getPath(),
				sourceItem.getConnectionType().equals(NasFileShare.CONNECTION_TYPE.CIFS) ? FileShareHostInfo.CONNECTION_TYPE.CIFS : FileShareHostInfo.CONNECTION_TYPE.NFS,
				sourceItem.getDiscoveryItem().getAdvancedMountOptions()
		);

		TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);
		// The target transporter is optional, and a null one is passed to the plugin as null.
		TransporterHostInfo targetTransporterInfo = targetTransporter != null
				? PluginDtoHelperService.toPluginType(targetTransporter) : null;

		BackupRepository targetStorage = InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));
		PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(targetStorage, false);
		// The execution start time is shifted into the job's resolved timezone and used for both
		// the start date and its formatted English string.
		DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
		JobOptions jobOptions = job.getJobOptions();
		boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job,sourceItem);
		JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter,
				targetTransporter, job, sourceItem, targetBackupRepository.isCompressionEnabled());

		JobConstants.DIFF_TRACKING_MODE diffTrackingMode = DtoHelperService.convertTo(JobConstants.DIFF_TRACKING_MODE.class,
				jobOptions.getDifferentialTrackingMode());
		Integer blockSize = dataCopyProcessingService.getBlockSize();

		BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();
		// An active full backup is the only case where encryption info is created from scratch
		// instead of being read from the last savepoint.
		boolean isFullActive = fullBackup && (
				JobConstants.FULL_BACKUP_MODE.ACTIVE == fullBackupMode);

		CreateSavepointMetadataRequest sourceVmMetadataRequest =
				createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);

		GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObject);
		BackupObject targetItem = targetInfo.getTarget();


		// A null folders-per-task option falls back to the default, and this value is what the
		// plugin job receives as setDisksToProcess.
		int limitConcurrentTaskToFolders = jobOptions.getFoldersPerConcurrentTask() == null ?
				JobConstants.DEFAULT_CONCURRENT_FOLDERS_TO_PROCESS : jobOptions.getFoldersPerConcurrentTask();

		// Without backup encryption, the plugin gets an empty BackupEncryptionInfo. With it, any
		// failure in validation or key lookup is sent to alerter and rethrown wrapped in
		// Exception, which aborts the request build.
		if(jobOptions.isUseBackupEncryption()){
			try {
				validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
				if(!isFullActive){
					// Incremental and synthetic full runs need an existing target backup object,
					// whose last savepoint supplies the current encryption info.
					BackupObject sourceBackupObject = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
					Savepoint sp = sourceBackupObject.getLastSavepoint();
					Long encryptionPasswordId = jobObject.getEncryptionPasswordId();
					// The job object's own password id takes precedence; the job-wide option is
					// used only when it is null.
					if(encryptionPasswordId == null){
						encryptionPasswordId = jobOptions.getEncryptionPasswordId();
					}

					backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp, encryptionPasswordId);

					// Synthetic full backups also refresh the encrypted KMS info on the reused
					// encryption info.
					if(fullBackup && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(fullBackupMode)) {
						savepointEncryptionOptionsService.updateSavepointEncryptedKmsInfo(backupEncryptionInfo);
					}
				} else {
					backupEncryptionInfo = savepointEncryptionOptionsService.createSavepointEncryptionInfo(
							jobOptions.getEncryptionPasswordId());
				}
				// This must happen before createNasMetadata is called in the builder below,
				// because that method serializes the encryption info from this request.
				sourceVmMetadataRequest.setBackupEncryptionInfo(backupEncryptionInfo);
			} catch(Throwable t){
				alerter.error(t);
				throw new Exception(t);
			}
		}

		// Each plugin call gets a new random UUID. When no target backup object exists, both the
		// target reference and the last savepoint uuid are sent as null.
		pluginJob.setName(job.getName()).setUuid(UUID.randomUUID().toString())
				.setJobStartDate(jobStart)
				.setSourceTransporter(sourceTransporterInfo)
				.setTargetTransporter(targetTransporterInfo)
				.setTargetBackupRepository(targetBackupRepository)
				.setTargetBackupObject(targetItem != null ? new JobObjectInfo(targetItem.getUuid(), targetItem.getName()) : null)
				.setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid())
				.setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
				.setFullBackup(fullBackup)
				.setFullBackupMode(fullBackupMode)
				.setNetworkAccelerationMode(networkAccelerationMode)
				.setDiffTrackingMode(diffTrackingMode)
				.setEncryptData(useEncryption)
				.setProfilingEnabled(jobOptions.isProfilingEnabled())
				.setBlockSize(blockSize)
				.setDisksToProcess(limitConcurrentTaskToFolders)
				.setFileShareHostInfo(fileShareHostInfo)
				.setSourceFolders(sourceFolders)
				.setExcludedItems(excludedItems)
				.setSourceFileShareMetadata(createNasMetadata(sourceVmMetadataRequest))
				.setTimestampFormat(LocaleUtils.getTimestampFormat10())
				.setBackupEncryptionInfo(backupEncryptionInfo)
				.setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid());

		// The custom state comes from the same target lookup as the target backup object, so both
		// describe one target.
		pluginJob.setCustomState(targetInfo.getCustomState());

		// All listeners and the lock service act under a system account rather than a user's.
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

		// The source share name is passed for both name arguments of the progress listener.
		JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(),
						sourceItem.getName(), accountInfo, jobObjectRunListener);

		JobCustomStateListenerImpl csl =
				new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

		NasJobVolatileObjectListener vol = new NasJobVolatileObjectListener(volatileObjectService,
						gr, runAsService, accountInfo, job, sourceDi, null, activity);

		PluginEventListener jel = new NasJobPluginEventListener(
						EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
						accountInfo, job, jobExecution, jobObject,
						sourceTransporter, targetTransporter, null, InventoryTypeService.toVid(targetStorage));

		// Locks that the plugin takes are owned by the job and tagged with the BACKUP_JOB_RUN
		// reason.
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
				LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);

		// The job type is found by matching the BACKUP enum name against CommonConstants.JobType
		// values.
		JobSavepointMetadataListener jobSavepointMetadataListener = new JobSavepointMetadataListenerImpl(alerter,
				integrationLocatorService, jobObjectRunContext.getJob().getHvType(), CommonConstants.JobType.getByValue(Job.TYPE.BACKUP.toString()));

		// The stop listener comes from the superclass, so a stop request for this action reaches
		// the plugin job.
		return new ExecuteJobRequest().setJob(pluginJob)
				.setJobProgressListener(jpl).setCustomStateListener(csl)
				.setJobVolatileObjectListener(vol).setJobStopListener(getPluginStopListener())
				.setJobEventListener(jel).setLockService(pluginLockService)
				.setJobSavepointMetadataListener(jobSavepointMetadataListener);
	}

	/**
	 * Copies the savepoint metadata fields into NasMetadata, converting the protected policy enum
	 * to the plugin's enum, then serializes it with the shared Gson instance as UTF-8 JSON bytes.
	 * Any failure is sent to alerter and null is returned, so the plugin job receives no metadata
	 * instead of the run failing.
	 */
	private byte[] createNasMetadata(CreateSavepointMetadataRequest metadataRequest) {
		try {
			NasMetadata metadata = new NasMetadata()
					.setJobName(metadataRequest.getJobName())
					.setJobUuid(metadataRequest.getJobUuid())
					.setJobScheduleName(metadataRequest.getJobScheduleName())
					.setUseJobRetention(metadataRequest.getUseJobRetention())
					.setExpired(metadataRequest.getExpired())
					.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class,
							metadataRequest.getProtectedPolicy()))
					.setBackupEncryptionInfo(metadataRequest.getBackupEncryptionInfo());

			String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(metadata);
			return metadataJson.getBytes(StandardCharsets.UTF_8);
		} catch (Throwable t) {
			alerter.error(t);
		}
		return null;
	}
}
