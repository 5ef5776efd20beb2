/*
 * Boots a VMware virtual machine from a backup savepoint as a job-object action, or discards a
 * machine that an earlier boot created. The `action` field picks the path: `run`,
 * `runCleanupAfterMainRun` and `postRun` each switch on it, and most paths reach
 * `runFlashBootExecute` with a discard flag. That method gets a plugin request from
 * `preparePluginCall` and sets a STARTING or DISCARDING runtime status. It then runs the data copy
 * and passes the last plugin state to one of the two `analyzeTargetObject` overloads, which record
 * the recovered VM or remove the discarded one. `setAction` must be called before any run method,
 * because switching on a null action fails.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJobImpl;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobObjectServiceException;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.HostExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so the action set through `setAction` is not
 * shared with other runs of this bean.
 */
@Component(FlashBootDataCopy.BEAN_NAME)
@Scope(value = "prototype")
public class FlashBootDataCopy extends AbstractDataCopyVmware implements SupportsCleanupJoRun {
	public static final String BEAN_NAME = "VmwareFlashBootDataCopy";

	@Autowired
	private SavepointService savepointService;
	@Autowired
	@Qualifier("VmwareRecoveryMappingResolver")
	private RecoveryMappingResolver mappingResolver;
	@Autowired
	private JobService jobService;
	@Autowired
	private JobObjectService jobObjectService;

	/**
	 * FLASH_BOOT only boots and DISCARD only tears down. FLASH_BOOT_WITH_DISCARD boots in the main
	 * run and discards in the cleanup run.
	 */
	public enum ACTION {
		FLASH_BOOT, DISCARD, FLASH_BOOT_WITH_DISCARD;
	}

	/**
	 * `runFlashBootExecute` asserts both sets, so only FLASH_BOOT jobs whose job objects are
	 * backup objects get past its first checks.
	 */
	private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FLASH_BOOT);
	private final static Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils
			.set(ResourceConstants.TYPE.BACKUP_OBJECT);

	/**
	 * Set by the caller through `setAction` before a run; every public run method switches on it,
	 * and a value none of them handles ends in FeatureNotSupportedException.
	 */
	private ACTION action;

	public void setAction(ACTION action) {
		this.action = action;
	}

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		RunJobObjectActionResponse response = null;
		// FLASH_BOOT_WITH_DISCARD boots here exactly like FLASH_BOOT; its discard half is done
		// later in `runCleanupAfterMainRun`.
		switch (action) {
		case FLASH_BOOT:
		case FLASH_BOOT_WITH_DISCARD:
			response = runFlashBootExecute(request, false);
			break;
		case DISCARD:
			response = runFlashBootExecute(request, true);
			break;
		default:
			throw new FeatureNotSupportedException();
		}
		return response;
	}

	@Override
	public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
		RunJobObjectActionResponse response = null;
		// Only FLASH_BOOT_WITH_DISCARD has cleanup work; the other two actions report the cleanup
		// run as skipped.
		switch (action) {
		case FLASH_BOOT:
			response = RunJobObjectActionResponse.skipped();
			break;
		case FLASH_BOOT_WITH_DISCARD:
			// The last plugin call is closed both before and after the discard run. Each close is
			// wrapped so that its failure is only reported and neither blocks the discard nor the
			// returned response.
			try {
				closeLastPluginCall(request.getContext().getSourceObject());
			} catch (Exception e) {
				alerter.error(e);
			}
			response = runFlashBootExecute(request, true);
			try {
				closeLastPluginCall(request.getContext().getSourceObject());
			} catch (Exception e) {
				alerter.error(e);
			}
			break;
		case DISCARD:
			response = RunJobObjectActionResponse.skipped();
			break;
		default:
			throw new FeatureNotSupportedException();
		}
		return response;
	}

	@Override
	public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
		// Delegates to the inherited post-run only for FLASH_BOOT and DISCARD; any other action,
		// FLASH_BOOT_WITH_DISCARD included, reaches the default branch and throws
		// FeatureNotSupportedException.
		switch (action) {
		case FLASH_BOOT:
		case DISCARD:
			return super.postRun(request);
		default:
			throw new FeatureNotSupportedException();
		}
	}

	/**
	 * The `discard` flag decides three things: the destroy mode passed to the plugin, the runtime
	 * status recorded before the copy, and which `analyzeTargetObject` overload reads the result.
	 * Any Throwable, including the JobRunnerExceptions thrown by the analysis, is reported and
	 * returned as a failed response that may not be retried, so nothing propagates to the caller.
	 */
	private RunJobObjectActionResponse runFlashBootExecute(final RunJobObjectActionRequest request, final boolean discard) {
		try {
			final JobRunContext jobRunContext = request.getParentContext();
			final JobObjectRunContext jobObjectRunContext = request.getContext();

			Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			final JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
			assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);
			JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

			// A discard needs a recorded target VM; with none, for example after the discard
			// overload has cleared it, the action is skipped without calling the plugin.
			if (discard && jobObject.getTargetVid() == null) {
				return RunJobObjectActionResponse.skipped();
			}

			// The job start time comes from the run statistics; `preparePluginCall` converts it to
			// the job's timezone.
			final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

			HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

			SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

			BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

			// The plugin request is built inside a read closure, and `preparePluginCall`
			// re-obtains the job object and execution at its start before reading their relations.
			ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					return (T) preparePluginCall(jobObject, jobExecution, executionStartTime,
							request.getJobObjectRunListener(), discard);
				}
			});

			// The status is recorded before the copy starts, so it reads DISCARDING or STARTING
			// while the plugin runs.
			jobObjectService.updateJobObjectRuntimeStatus(jobObject,
					discard ? JobObjectRuntimeInfo.STATUS.DISCARDING : JobObjectRuntimeInfo.STATUS.STARTING);

			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
					.setSrcInfo(srcInfo)
					.setPluginRequest(pluginJobRequest)
					.setPluginJobService(holder.getJobService(sourceItem.getHvType()))
					.setContext(jobObjectRunContext);
			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
			RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
			// A response that is neither OK nor stopped marks the object FAILED and skips
			// analysis. OK and stopped responses are analysed, and for a boot the stopped flag
			// lets a missing recovered VM pass without error.
			if (!response.isOk() && !response.isStopped()) {
				jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
			}
			else if (discard) {
				analyzeTargetObject(runDataCopyResponse, jobObject);
			}
			else {
				analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
			}

			return response;
		}
		catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
	}

	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		return CommonConstants.VMWARE_FLASH_BOOT_DATA_COPY_WEIGHT;
	}

	/**
	 * Collects everything the plugin needs for one boot or destroy into a VmBootJobImpl and wraps
	 * it with progress, custom-state, stop, event and lock listeners. It throws JobRunnerException
	 * when the savepoint is encrypted and still needs a password.
	 */
	private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, DateTime startTime,
			JobObjectRunListener jobObjectRunListener, boolean discard) throws Exception {
		jobObject = gr.reattach(jobObject);
		jobExecution = gr.reattach(jobExecution);

		Job job = jobObject.getJob();
		JobOptions jobOptions = job.getJobOptions();
		VmBootJobImpl pluginJob = new VmBootJobImpl();

		BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

		// The savepoint vid is parsed into a pair whose second element is passed as the savepoint
		// id; when parsing yields no pair, null is passed instead.
		Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
		SavepointSelectionResponse spSelectionResult = savepointService
				.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
		BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);
		TransporterHost sourceTransporter = backupRepository.getTransporterHost();
		TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);
		TransporterHostInfo targetTransporterInfo = null;
		// A proxy transporter is only sent when one is configured and its id differs from the
		// repository's transporter. For example, proxy id 7 with repository transporter id 7
		// leaves `targetTransporterInfo` null.
		if (jobOptions.getProxyTransporterHost() != null
				&& !jobOptions.getProxyTransporterHost().getId().equals(sourceTransporter.getId())) {
			targetTransporterInfo = PluginDtoHelperService.toPluginType(gr, jobOptions.getProxyTransporterHost());
		}

		Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
		Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
		// Unlike the target location, the target VM may be absent; in that case `setTargetVm`
		// below receives null.
		VirtualMachine targetItem = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
		// The cast requires the target location to be DiscoveryItemAware over VMware discovery
		// items.
		VmwareDiscoveryItem targetDi = ((DiscoveryItemAware<VmwareDiscoveryItem>) targetLu).getDiscoveryItem();
		TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);
		// Only a free ESX host gets an exclusive host lock, taken with reason FLASH_BOOT and
		// attached to the target host info; other locations carry no lock here.
		if ((targetLu instanceof EsxHost) && (((EsxHost) targetLu).isFreeEsx())) {
			targetHostInfo.setLock(HostExclusiveLock.createLock(lockService, ((EsxHost) targetLu),
					LockingConstants.LOCK_REASON.FLASH_BOOT));
		}

		// Disk and NIC mappings are derived from the selected savepoint through the VMware
		// recovery mapping resolver, and the disk mapping also depends on the activity type.
		Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject,
				getActivityType(), spSelectionResult, mappingResolver);

		Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject,
				spSelectionResult, mappingResolver);

		String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(),
				jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
		String annotation = Lang.get("vmware.services.job.execution.annotation", BrandingResolver.getApplicationName(),
				RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
		// The VM is powered on if the job asks for it or if any verification other than NONE is
		// configured. For example, powerVmsOn false with a non-NONE verification type still yields
		// true.
		boolean powerVmOn = jobOptions.getPowerVmsOn()
				|| jobOptions.getVmVerificationType() != JobOptions.VM_VERIFICATION_TYPE.NONE;

		String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(jobObject);

		// The target folder is optional; without one, the folder MorId in the mapping info stays
		// null.
		String targetVmFolderMorId = null;
		Folder folder = (Folder) InventoryUtils.get(gr, jobObject.getTargetVmFolderVid());
		if (folder != null) {
			targetVmFolderMorId = folder.getMorId();
		}

		BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId,
				targetVmFolderMorId, vdiskMapping, vnicMapping);

		DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
		// Each prepared plugin call gets a fresh random UUID.
		String uuid = UUID.randomUUID().toString();

		BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService
				.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
		// An encrypted savepoint that needs a password raises the EventBecr002 alarm and then
		// aborts. `runFlashBootExecute` turns that exception into a failed response that cannot be
		// retried.
		if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
			alarm(new EventBecr002(job, sourceItem, describe(job)));
			throw new JobRunnerException("Feature does not support");
		}
		// For encrypted savepoints that need no password, the source transporter is still
		// validated as compatible before the request is built.
		if (backupEncryptionInfo.isUseBackupEncryption()) {
			validateCompatibleTransporter(job, sourceItem, sourceTransporter, null);
		}

		// Recovery type is always SYNTHETIC here, and `setDestroy(discard)` is the only field that
		// differs between a boot and a discard request.
		pluginJob
				.setName(job.getName())
				.setInitialAnnotation(annotation)
				.setUuid(uuid)
				.setJobStartDate(jobStart)
				.setSourceTransporter(sourceTransporterInfo)
				.setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
				.setTargetHostInfo(targetHostInfo)
				.setBackupObjectUuid(sourceItem.getUuid())
				.setTargetVm(
						targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
				.setMappingInfo(mappingInfo)
				.setTargetVmName(targetVmName)
				.setSavepointUuid(spSelectionResult.getSavepoint().getUuid())
				.setPowerVmOn(powerVmOn)
				.setGenerateMac(jobOptions.getGenerateMac())
				.setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.SYNTHETIC))
				.setDestroy(discard)
				.setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
				.setProxyTransporter(targetTransporterInfo)
				.setBackupEncryptionInfo(backupEncryptionInfo);
		// The job object's stored custom state goes into the plugin job, and the custom-state
		// listener below is built around the same job object.
		pluginJob.setCustomState(jobObject.getCustomState());

		// All listeners and the lock service act under the system account, not a user account.
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(),
				targetVmName, accountInfo, jobObjectRunListener);

		JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject,
				accountInfo);
		PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity,
				integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter,
				null, targetVmName, InventoryTypeService.toVid(backupRepository), null);
		// Locks the plugin asks for are owned by the job and tagged FLASH_BOOT, the same reason
		// used for the free-ESX host lock.
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
				LockOwner.create(job), LockingConstants.LOCK_REASON.FLASH_BOOT, accountInfo);

		// The stop listener comes from the inherited `getPluginStopListener`; the rest are the
		// instances created above.
		return new ExecuteJobRequest()
				.setJob(pluginJob)
				.setJobProgressListener(jpl)
				.setCustomStateListener(csl)
				.setJobStopListener(getPluginStopListener())
				.setJobEventListener(jel)
				.setLockService(pluginLockService);
	}

	/**
	 * Boot analysis acts only when the last plugin state is a BackupRecoveryFinishedJobStateInfo;
	 * any other or null state leaves the runtime status as STARTING.
	 */
	private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject,
			SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException, JobObjectServiceException {
		JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
		if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
			final BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
			// Without a recovered VM identifier, a run that was not stopped is marked FAILED and
			// throws the no.vm2 message. A stopped run returns quietly with its status unchanged.
			if (finishedJob.getRecoveredVmIdentifier() == null) {
				if (!wasStopped) {
					jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
					throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.flashboot.no.vm2",
							srcInfo.getName()));
				}
				return;
			}
			jobObject = gr.reattach(jobObject);
			try {
				final String targetVid = jobObject.getTargetLuVid();
				// The request pairs the recovered VM's identifier with the target location's
				// datacenter, so the target location must be DatacenterAware or the cast fails.
				AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
					@Override
					public <T> T execute() throws Exception {
						DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
						String morId = finishedJob.getRecoveredVmIdentifier();
						return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
					}
				});
				AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService
						.accountVirtualMachine(accountRequest);
				VirtualMachine vm = accountResponse.getVm();
				// A found VM becomes the job object's target and the status moves to RUNNING_VM.
				// When none is returned the status becomes FAILED, but the target vid keeps its
				// earlier value, which the check below then tests.
				if (vm != null) {
					vm = gr.reattach(vm);
					jobObject.setTargetVid(InventoryTypeService.toVid(vm));
					gr.save(jobObject);
					jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.RUNNING_VM);
				}
				else {
					jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
				}
			}
			catch (Throwable t) {
				throw new JobRunnerException(t);
			}
			// With a target set, the job object's pending edit changes are applied and saved in a
			// separate write block; without one, the no.vm1 message is thrown.
			if (jobObject.getTargetVid() != null) {
				try {
					final JobObject finalJobObject = jobObject;
					gr.write(() -> {
						JobObject jo = gr.reattach(finalJobObject);
						jo.applyEditChanges();
						gr.save(jo);
					});
				}
				catch (Exception e) {
					throw new JobRunnerException(e);
				}
			}
			else {
				throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.flashboot.no.vm1",
						srcInfo.getName()));
			}
		}
	}

	/**
	 * Discard analysis also acts only on a BackupRecoveryFinishedJobStateInfo. No recovered
	 * identifier means the plugin destroyed the VM. A recovered identifier leaves the status at
	 * DISCARDING.
	 */
	private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject)
			throws JobObjectServiceException {
		JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
		if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
			final BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
			if (finishedJob.getRecoveredVmIdentifier() == null) {
				jobObject = gr.reattach(jobObject);
				try {
					VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
					// Dependent jobs of the VM are looked up with this job excluded. The VM is
					// removed from inventory only, with DESTROY_TYPE INVENTORY_ONLY, and only when
					// no blocking job remains.
					GetDependentJobsRequest jobsRequest = GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL)
							.setExcludeJob(jobObject.getJob());
					GetDependentJobsResponse response = jobService.getDependentJobs(jobsRequest);
					if (response.getBlockingJobs().isEmpty()) {
						DestroyVirtualMachineRequest destroyRequest = new DestroyVirtualMachineRequest()
								.setVirtualMachine(vm)
								.setDestroyType(DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY);
						vmwareDiscoveryService.destroyVirtualMachine(destroyRequest);
					}
				}
				catch (Throwable t) {
					alerter.error(t);
				}
				jobObject.setTargetVid(null);
				gr.save(jobObject);
				jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDED);
			}
			else {
				jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
			}
		}
	}

	/**
	 * Before the inherited close runs, a last plugin job gets the source object's current target
	 * VM MorId and name when both the vid and the inventory VM exist. The cast assumes that job is
	 * the VmBootJobImpl built by `preparePluginCall`.
	 */
	@Override
	protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
		com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
		if (pluginJob != null) {
			sourceObject = gr.reattach(sourceObject);
			if (sourceObject.getTargetVid() != null) {
				VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
				if (vm != null) {
					((VmBootJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
				}
			}
		}
		super.closeLastPluginCall(sourceObject);
	}

	/**
	 * Post-run and cleanup runs share the OTHER weight, while the main run uses
	 * VMWARE_FLASH_BOOT_DATA_COPY_WEIGHT.
	 */
	@Override
	public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
		return CommonConstants.VMWARE_FLASH_BOOT_DATA_COPY_OTHER_WEIGHT;
	}

	@Override
	public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
		return CommonConstants.VMWARE_FLASH_BOOT_DATA_COPY_OTHER_WEIGHT;
	}
}
