/*
 * Runs the VM verification step for a job object of a backup or backup-copy job: it boots a
 * savepoint of the job object's backup as a temporary VM on the verification target through the
 * hypervisor plugin, with screenshot verification and power-on enabled. run builds a plugin
 * request with discard set to false, executes it through runDataCopyCall, and on an ok or stopped
 * response stores the recovered VM identifier as a VmVerificationDataCopyState in the job object
 * context. runCleanupAfterMainRun proceeds only when that state is present and sends the same kind
 * of request with discard set to true, so the plugin destroys the VM. preparePluginCall builds
 * both requests inside a gr read, which is why entities are reattached there.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJobImpl;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification.TargetHostLicenseState;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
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
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup of this bean name a fresh instance.
 */
@Component(VmVerificationDataCopy.BEAN_NAME)
@Scope("prototype")
public class VmVerificationDataCopy extends AbstractDataCopyVmware implements SupportsCleanupJoRun {

	public static final String BEAN_NAME = "VmwareVmVerificationDataCopy";

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Job types accepted by assertSupportedJob in both run and runCleanupAfterMainRun; any other
     * type throws there and ends as a failed, non-retryable response.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
		Job.TYPE.BACKUP,
		Job.TYPE.BACKUP_COPY
    );

	/**
	 * Returns skipped when verification is switched off, the source is a VM template, or the
	 * target host license is free. Returns failed for any thrown error, and succeeded for every
	 * other outcome of the plugin call.
	 */
	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
            // These skip checks run before assertSupportedJob, so a skipped object of an
            // unsupported job type is not reported as a failure.
            if (jobObjectRunContext.isSkipVmVerification()) {
                return RunJobObjectActionResponse.skipped();
            }
            if (skipForVmTemplate(jobObjectRunContext.getSrcInfo())) {
                return RunJobObjectActionResponse.skipped();
            }
			JobRunContext jobRunContext = request.getParentContext();
			Job job = jobObjectRunContext.getJob();

			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			// A null license state means no license state was stored for this object, and
			// verification goes ahead.
			TargetHostLicenseState licenseState = jobObjectRunContext.getActionState(TargetHostLicenseState.class);
			if ((licenseState != null) && licenseState.getFree()) {
				return RunJobObjectActionResponse.skipped();
			}

			// The source object and execution come from the run contexts and are reattached to the
			// current gr session before their associations are read.
			final JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
			final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
			final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
			HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
			final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
			// The backup object is looked up from the job object's target vid; a non-BackupObject
			// result throws ClassCastException, which the catch below turns into a failed
			// response.
			BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
			// discard is false here, so the plugin request keeps the booted VM for the cleanup
			// pass to remove.
			ExecuteJobRequest prepareResponse = gr.readAndReturn(new ExecuteAndReturnClosure() {
				public <T> T execute() throws Exception {
					return (T)preparePluginCall(jobObject, jobExecution, executionStartTime, request.getJobObjectRunListener(), false);
				};
			});
			// The plugin job service is chosen by the hypervisor type of the backup object.
			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
					.setSrcInfo(srcInfo)
					.setPluginRequest(prepareResponse)
					.setPluginJobService(holder.getJobService(sourceItem.getHvType()))
					.setContext(jobObjectRunContext);

			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

			RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

			// A stopped run is still analyzed so that a VM booted before the stop gets recorded
			// and later destroyed by cleanup.
			if (response.isOk() || response.isStopped()) {
				analyzeTargetObject(runDataCopyResponse, jobObjectRunContext, srcInfo, response.isStopped());
			}

			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
	}

	/**
	 * Second pass, run after the main run, that asks the plugin to destroy the VM recorded by run.
	 */
	@Override
	public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			JobRunContext jobRunContext = request.getParentContext();
			Job job = jobObjectRunContext.getJob();

			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			final JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
			final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

			// The state exists only if analyzeTargetObject recorded a recovered VM identifier, so
			// objects that were skipped, failed, or stopped without a VM are not cleaned up.
			if (!jobObjectRunContext.hasActionState(VmVerificationDataCopyState.class)) {
				return RunJobObjectActionResponse.skipped();
			}

			final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
			HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
			final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
			BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
			ExecuteJobRequest prepareResponse = gr.readAndReturn(new ExecuteAndReturnClosure() {
				public <T> T execute() throws Exception {
					// discard true is passed to setDestroy on the plugin job, turning the same
					// boot request into a teardown.
					return (T)preparePluginCall(jobObject, jobExecution, executionStartTime, request.getJobObjectRunListener(), true);
				};
			});
			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
					.setSrcInfo(srcInfo)
					.setPluginRequest(prepareResponse)
					.setPluginJobService(holder.getJobService(sourceItem.getHvType()))
					.setContext(jobObjectRunContext);
			// The cleanup response is not inspected; only a thrown exception makes this pass fail.
			runDataCopyCall(runDataCopyRequest);

			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
	}

	/**
	 * Weights come from fixed constants, independent of the context passed in.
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
	 * Builds the plugin ExecuteJobRequest: the VmBootJobImpl description, and listeners for
	 * progress, custom state, stop, events and locking. It must run inside a gr session, as run
	 * and runCleanupAfterMainRun do through readAndReturn.
	 */
	private ExecuteJobRequest preparePluginCall(
			JobObject jobObject,
			JobExecution jobExecution,
			DateTime startTime,
			JobObjectRunListener jobObjectRunListener,
			boolean discard) throws Exception {
		// Reattached again because the arguments were loaded outside this read closure.
		jobObject = gr.reattach(jobObject);

		Job job = jobObject.getJob();
		JobOptions jobOptions = job.getJobOptions();
		jobExecution = gr.reattach(jobExecution);


		VmBootJobImpl pluginJob = new VmBootJobImpl();

		BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
		BackupRepository sourceRepository = sourceItem.getRepository();
		// For a federated repository the repository that actually holds the savepoint is resolved
		// from the backup object and the job object's savepoint vid.
		if (sourceRepository.isFederatedRepository()) {
			sourceRepository = backupRepositoryService.getActualBackupRepository(sourceItem, jobObject.getSavepointVid());
		}
		TransporterHost sourceTransporter = sourceRepository.getTransporterHost();
		TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);


		// The verification target comes from job options as a vid and must be a DiscoveryItemAware
		// whose discovery item is a VmwareDiscoveryItem; otherwise the casts throw.
		Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(job.getJobOptions().getVmVerificationTargetVid());
		@SuppressWarnings("rawtypes")
		Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
		VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware)targetLu).getDiscoveryItem();
		TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);


		// The savepoint is picked by savepointService from the backup object alone; the job
		// object's savepoint vid is not passed here.
		SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(null, sourceItem, false);
		// Both the VM configuration and every virtual disk are placed on this one storage id.
		String targetConfigStorageMorId = resolveTargetConfigStorageId(job);
		Map<String, String> vdiskMapping = createDiskMapping(spSelectionResult, targetConfigStorageMorId);
		// No network mapping is supplied, so no vNIC remapping is requested.
		Map<String, String> vnicMapping = Collections.emptyMap();
		String targetName = createTargetName(sourceItem.getName());
		String annotation = Lang.get("vmware.services.job.execution.annotation",
			BrandingResolver.getApplicationName(),
			RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

		BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, null, vdiskMapping, vnicMapping);

		// The job start is shifted to the job's timezone and is used both as a date and as an
		// English formatted string.
		DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());


		BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
		// An encrypted backup that still needs a password cannot be verified: an EventBecr002
		// alarm is raised and the run fails.
		if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
			alarm(new EventBecr002(job, sourceItem, describe(job)));
			throw new JobRunnerException("Feature does not support");
		}
		// Encrypted backups that need no password go on only after the source transporter passes
		// the compatibility check.
		if (backupEncryptionInfo.isUseBackupEncryption()) {
			validateCompatibleTransporter(job, sourceItem, sourceTransporter, null);
		}


		// A new random UUID is set on every call, so the main and cleanup requests carry different
		// plugin job UUIDs.
		pluginJob
			.setName(job.getName())
			.setInitialAnnotation(annotation)
			.setUuid(UUID.randomUUID().toString())
			.setJobStartDate(jobStart)
			.setSourceTransporter(sourceTransporterInfo)
			.setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, sourceRepository, false))
			.setTargetHostInfo(targetHostInfo)
			.setBackupObjectUuid(sourceItem.getUuid())
			.setMappingInfo(mappingInfo)
			.setTargetVmName(targetName)
			.setSavepointUuid(spSelectionResult.getSavepoint().getUuid())
			.setPowerVmOn(true)
			.setScreenshotVerification(true)
			.setDestroy(discard)
			.setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
			.setProxyTransporter(PluginDtoHelperService.toPluginType(gr, job.getJobOptions().getProxyTransporterHost()))
			.setBackupEncryptionInfo(backupEncryptionInfo);

		// The verification custom state saved on the job object is passed back to the plugin, so a
		// later call can use what an earlier call reported.
		pluginJob.setCustomState(jobObject.getVerificationCustomState());

		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		// Progress is reported under the source and target VM names and forwarded to the job
		// object run listener.
		JobProgressListenerImpl jpl = new JobProgressListenerImpl(
			alerter, runAsService, sourceItem.getName(), targetName,
			accountInfo,
			jobObjectRunListener);
		// The custom state listener gets gr and the job object id, which ties reported state to
		// this job object.
		JobVerificationCustomStateListenerImpl csl = new JobVerificationCustomStateListenerImpl(
			alerter, runAsService, gr, jobObject.getId(),
			accountInfo);
		PluginEventListener jel = new VmwareJobPluginEventListener(
			EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
			accountInfo, job, jobExecution, jobObject, sourceTransporter, null, targetName,
			InventoryTypeService.toVid(sourceRepository),
			null);
		// Locks the plugin takes are owned by the job and tagged with the FLASH_BOOT reason.
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.FLASH_BOOT, accountInfo);

		return new ExecuteJobRequest()
			.setJob(pluginJob)
			.setJobProgressListener(jpl)
			.setCustomStateListener(csl)
			.setJobStopListener(super.getPluginStopListener())
			.setJobEventListener(jel)
			.setLockService(pluginLockService);
	}

	/**
	 * Example: a source named web01 yields web01-recovered-only-for-sv.
	 */
	private String createTargetName(String sourceName) {
		return sourceName + "-recovered-only-for-sv";
	}

	/**
	 * Acts only when the last plugin state is a BackupRecoveryFinishedJobStateInfo; any other or
	 * null state leaves the context unchanged, so cleanup will later be skipped.
	 */
	private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObjectRunContext context, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
		JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
		if ((lastJobState != null) && (lastJobState instanceof BackupRecoveryFinishedJobStateInfo)) {
			BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo)lastJobState;
			if (finishedJob.getRecoveredVmIdentifier() == null) {
				// A stop can finish without a VM, so the missing identifier is accepted only in
				// that case.
				if (wasStopped) {
					return;
				}
				// not expected situation
				throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
			}
			// This state is what runCleanupAfterMainRun checks for before it destroys the VM.
			context.addActionState(new VmVerificationDataCopyState(finishedJob.getRecoveredVmIdentifier()));
		}
	}

	/**
	 * Returns the managed object id of the verification storage, for both a single datastore and a
	 * datastore cluster.
	 */
	private String resolveTargetConfigStorageId(Job job) {
		Storage storage = (Storage) InventoryUtils.getExisting(gr, job.getJobOptions().getVmVerificationStorageVid());
		if (storage instanceof Datastore) {
			return ((Datastore)storage).getMorId();
		}
		if (storage instanceof DatastoreCluster) {
			return ((DatastoreCluster)storage).getMorId();
		}
		// Any other storage type ends here; the FeatureNotSupportedException is caught in run or
		// cleanup and reported as a failure.
		throw new FeatureNotSupportedException("unknown config storage type: " + storage);
	}

	/**
	 * Maps every virtual disk of the selected savepoint to the config storage; for example, disks
	 * with ids d1 and d2 and storage id ds1 give {d1=ds1, d2=ds1}. A selection without a savepoint
	 * throws before any mapping is built.
	 */
	private Map<String, String> createDiskMapping(SavepointSelectionResponse spSelectionResult, String targetConfigStorageMorId) throws JobRunnerException {
		if (!spSelectionResult.hasSavepoint()) {
			throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.recovery.no.sp"));
		}
		Savepoint sp = spSelectionResult.getSavepoint();
		Map<String, String> vdiskMapping = new HashMap<String, String>();
		for (Disk disk : sp.getVirtualDisks()) {
			vdiskMapping.put(disk.getDiskIdentifier(), targetConfigStorageMorId);
		}
		return vdiskMapping;
	}

}
