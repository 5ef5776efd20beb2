/*
 * Boots a VM from a backup object on a Proxmox host, destroys that VM, or does both, as a
 * job-object action. The ACTION set before running decides what run, runCleanupAfterMainRun and
 * postRun do. runFlashBootExecute builds a plugin ExecuteJobRequest with preparePluginCall inside
 * a read closure, sets the job object's runtime status, and hands the request to runDataCopyCall.
 * One of the two analyzeTargetObject overloads then reconciles the plugin's final state with
 * inventory. The job object's target VID is the state shared between passes: a successful boot
 * records it, a completed discard clears it, and a discard is skipped while it is null.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.VmBootJobImpl;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.proxmox.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobPluginEventListener;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobVolatileObjectListener;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobObjectServiceException;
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
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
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
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so the action set through setAction belongs
 * to that instance alone.
 */
@Component(FlashBootDataCopy.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FlashBootDataCopy extends AbstractDataCopyProxmox implements SupportsCleanupJoRun {

	public static final String BEAN_NAME = "ProxmoxFlashBootDataCopy";

	@Autowired
	private SavepointService savepointService;

	@Autowired
	private JobObjectService jobObjectService;
	
	/**
	 * The qualifier selects the Proxmox resolver, which preparePluginCall passes to both the disk
	 * and the NIC mapping of the recovery.
	 */
	@Autowired
	@Qualifier("ProxmoxRecoveryMappingResolver")
	private RecoveryMappingResolver mappingResolver;
	
	@Autowired
	private ProxmoxTransporterHostService proxmoxTransporterHostService;

	/**
	 * FLASH_BOOT boots in run and skips cleanup. DISCARD destroys the target in run and skips
	 * cleanup. FLASH_BOOT_WITH_DISCARD boots in run and destroys in the cleanup pass.
	 */
	public enum ACTION {
		FLASH_BOOT,
		DISCARD,
		FLASH_BOOT_WITH_DISCARD
	}

	/**
	 * Only flash-boot jobs pass the assertSupportedJob check in runFlashBootExecute.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FLASH_BOOT);
	/**
	 * Only backup-object sources pass the assertSupportedSourceType check in runFlashBootExecute.
	 */
	private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

	/**
	 * Must be set before run, runCleanupAfterMainRun or postRun is called; a Java switch over a
	 * null enum value throws NullPointerException.
	 */
	private ACTION action;

	public void setAction(ACTION action) {
		this.action = action;
	}

	/**
	 * Both boot actions boot here with discard false. Only DISCARD destroys the target in the main
	 * run.
	 */
	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		RunJobObjectActionResponse response;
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

	/**
	 * For FLASH_BOOT_WITH_DISCARD this is the second half of the action; the other actions return
	 * a skipped response.
	 */
	@Override
	public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
		RunJobObjectActionResponse response;
		switch (action) {
			case FLASH_BOOT:
				//nothing to do
				response = RunJobObjectActionResponse.skipped();
				break;
			case FLASH_BOOT_WITH_DISCARD:
				//cleanup is MERGED with run
				//close the last plugin call before discard is started
				try {
					// Closing the boot run's plugin call first keeps the boot and the discard as
					// separate plugin calls.
					closeLastPluginCall(request.getContext().getSourceObject());
				} catch (Exception e) {
					// Close failures are reported but not rethrown, so the discard still runs and
					// its response is returned.
					alerter.error(e);
				}
				// Returns skipped when the boot never recorded a target VID, because
				// runFlashBootExecute checks for that before building any plugin call.
				response = runFlashBootExecute(request, true);
				//close the plugin call again, so target vm info is added to it
				try {
					closeLastPluginCall(request.getContext().getSourceObject());
				} catch (Exception e) {
					alerter.error(e);
				}
				break;
			case DISCARD:
				//discard was already executed
				response = RunJobObjectActionResponse.skipped();
				break;
			default:
				throw new FeatureNotSupportedException();
		}
		return response;
	}

	/**
	 * Only FLASH_BOOT and DISCARD delegate to the base postRun. FLASH_BOOT_WITH_DISCARD throws
	 * FeatureNotSupportedException.
	 */
	@Override
	public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
		switch (action) {
			case FLASH_BOOT:
			case DISCARD:
				return super.postRun(request);
			default:
				throw new FeatureNotSupportedException();
		}
	}

	/**
	 * The discard flag sets setDestroy on the plugin job, picks DISCARDING or STARTING as the
	 * initial status, and selects which analyzeTargetObject overload runs. Any Throwable,
	 * including those raised during analysis, becomes a failed response that cannot be retried.
	 */
	private RunJobObjectActionResponse runFlashBootExecute(RunJobObjectActionRequest request, boolean discard) {

		try {
			//get data
			JobRunContext jobRunContext = request.getParentContext();
			JobObjectRunContext jobObjectRunContext = request.getContext();

			Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			// The source object is reattached to the current session before its type and VIDs are
			// read.
			JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
			assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

			JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

			// There is nothing to destroy when no target VM was recorded. For example, a boot that
			// failed before accounting a VM leaves the target VID null, so the later discard is
			// skipped without a plugin call.
			if (discard && jobObject.getTargetVid() == null) {
				return RunJobObjectActionResponse.skipped();
			}

			// The job start time feeds the plugin job's start date after conversion to the job's
			// timezone in preparePluginCall.
			DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
			HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

			SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
			BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
			// The request is built inside gr.readAndReturn. preparePluginCall reattaches the job
			// object and execution it receives before reading from them.
			ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					return (T) preparePluginCall(jobObject, jobExecution, executionStartTime, request.getJobObjectRunListener(), discard);
				}
			});

			// The status is written before the plugin runs, so it shows STARTING or DISCARDING
			// while the data copy is in progress.
			jobObjectService.updateJobObjectRuntimeStatus(jobObject, discard ? JobObjectRuntimeInfo.STATUS.DISCARDING : JobObjectRuntimeInfo.STATUS.STARTING);

			//run PLUGIN
			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
					.setSrcInfo(srcInfo)
					.setPluginRequest(pluginJobRequest)
					.setPluginJobService(holder.getJobService(sourceItem.getHvType()))
					.setContext(jobObjectRunContext);

			// The plugin job service is chosen by the hypervisor type of the source backup object.
			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

			// A stopped response is not treated as failed: it goes to the analysis branch below.
			// On boot, the stopped flag lets a stopped run without a recovered VM end without an
			// error.
			RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

			//analyze result
			if (!response.isOk() && !response.isStopped()) {
				//failed
				jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
			} else {
				if (discard) {
					//discard done
					analyzeTargetObject(runDataCopyResponse, jobObject);
				} else {
					//success
					analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
				}
			}

			return response;
		} catch (Throwable t) {
			// Status updates already written, such as FAILED set inside analyzeTargetObject, stay
			// in place when the failure is turned into a response.
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
	}

	/**
	 * Resolves the savepoint, repository, transporters, target host, mappings and options into a
	 * VmBootJobImpl, then wraps it with progress, custom-state, event, volatile-object, stop and
	 * lock listeners. It throws when the target transporter cannot be resolved or when the backup
	 * needs an encryption password.
	 */
	private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, DateTime startTime, JobObjectRunListener JobObjectRunListener, boolean discard) throws Exception {
		jobObject = gr.reattach(jobObject);
		jobExecution = gr.reattach(jobExecution);

		Job job = jobObject.getJob();
		JobOptions jobOptions = job.getJobOptions();

		//PLUGIN
		VmBootJobImpl pluginJob = new VmBootJobImpl();

		// SOURCE BACKUP_OBJECT
		BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

		// When the savepoint VID yields no pair, null is passed to selectSavepoint as the
		// savepoint id.
		Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
		SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
		// The repository depends on the selected savepoint, and its transporter host becomes the
		// source transporter for the plugin.
		BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);
		TransporterHost sourceTransporter = backupRepository.getTransporterHost();
		TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
		
		//SOURCE proxy TRANSPORTER
		TransporterHostInfo proxyTransporterInfo = null;
		// A proxy is passed only when one is configured and it is a different host from the source
		// transporter. For example, a proxy with the same id as the source transporter leaves
		// proxyTransporterInfo null.
		if (jobOptions.getProxyTransporterHost() != null && !jobOptions.getProxyTransporterHost().getId().equals(sourceTransporter.getId())) {
			proxyTransporterInfo = PluginDtoHelperService.toPluginType(gr, jobOptions.getProxyTransporterHost());
		}

		//TARGET target PROXMOX_HOST
		Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
		// The cast assumes the job object's target LU VID resolves to a ProxmoxHost.
		ProxmoxHost targetLu = (ProxmoxHost) InventoryUtils.getExisting(gr, targetLuInfo);
		
		//TARGET TRANSPORTER
		TransporterHostInfo targetTransporterInfo = null;
		// The target transporter is wrapped together with an exclusive FLASH_BOOT lock. Any
		// failure, in the lookup or in lock creation, is rethrown as JobRunnerException.
		try {
			TransporterHost targetTransporterHost = proxmoxTransporterHostService.getTransporterOnProxmoxHost(targetLu);
			targetTransporterInfo = ProxmoxPluginDtoHelperService.toPluginType(gr, targetTransporterHost, TransporterExclusiveLock.createLock(lockService, targetTransporterHost, LockingConstants.LOCK_REASON.FLASH_BOOT));
		} catch (Exception innerEx) {
			throw new JobRunnerException(innerEx);
		}

		//TARGET target VIRTUAL_MACHINE
		VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
		
		//TARGET discovery item
		ProxmoxDiscoveryItem targetDi = ((DiscoveryItemAware<ProxmoxDiscoveryItem>) targetLu).getDiscoveryItem();

		//TARGET host info
		TargetHostInfo targetHostInfo = proxmoxPluginDtoHelperService.toPluginType(targetLu, targetDi, gr);

		// Disk and NIC mappings are both derived from the selected savepoint through the qualified
		// mapping resolver.
		Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult, mappingResolver);
		Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);
		// The VM name is built from the job type, naming option, source name and the job object's
		// target name.
		String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());

		String annotation = Lang.get("proxmox.services.job.execution.annotation", new Object[] { BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()) });
		// A verification type other than NONE forces power-on even when the power option is off.
		boolean powerVmOn = jobOptions.getPowerVmsOn() || jobOptions.getVmVerificationType() != JobOptions.VM_VERIFICATION_TYPE.NONE;

		// The pool is optional: poolId stays null when the job object has no target pool.
		String poolId = null;
		com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool pool = (com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool) InventoryUtils.get(gr, jobObject.getTargetPoolVid());
		if (pool != null) {
			poolId = pool.getUuid();
		}

		BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(poolId, vdiskMapping, vnicMapping);

		// The plugin receives the start time in the job's timezone, and the same value is
		// formatted in English below.
		DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
		// A new random UUID is created for every plugin call.
		String uuid = UUID.randomUUID().toString();
				
		// When the backup is encrypted and needs a password, an alarm event is raised and the call
		// is aborted before any plugin job is sent.
		BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
		if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
			alarm(new EventBecr002(job, sourceItem, describe(job)));
			throw new JobRunnerException("Feature does not support");
		}

		pluginJob
				.setName(job.getName())
				.setInitialAnnotation(annotation)
				.setUuid(uuid)
				.setJobStartDate(jobStart)
				.setSourceTransporter(sourceTransporterInfo)
				.setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
				.setTargetHostInfo(targetHostInfo)
				.setBackupObjectUuid(sourceItem.getUuid())
				.setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
				.setMappingInfo(mappingInfo)
				.setTargetVmName(targetVmName)
				.setSavepointUuid(spSelectionResult.getSavepoint().getUuid())
				.setPowerVmOn(powerVmOn)
				.setGenerateMac(jobOptions.getGenerateMac())
				.setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.SYNTHETIC))
				.setDestroy(discard)
				.setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
				.setProxyTransporter(proxyTransporterInfo)
				.setTargetTransporter(targetTransporterInfo)
				.setBackupEncryptionInfo(backupEncryptionInfo);

		// The job object's stored custom state is handed to the plugin, and the custom-state
		// listener below receives the same job object.
		pluginJob.setCustomState(jobObject.getCustomState());

		//listeners
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, JobObjectRunListener);
		JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

		PluginEventListener jel = new ProxmoxJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, null, targetVmName, null, null);
		// Locks taken by the plugin are owned by the job and carry the FLASH_BOOT reason.
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.FLASH_BOOT, accountInfo);

		ProxmoxJobVolatileObjectListener vol = new ProxmoxJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, null, targetDi, null, targetDi, null, targetLu, null, targetLu, activity);
		return new ExecuteJobRequest()
				.setJob(pluginJob)
				.setJobProgressListener(jpl)
				.setCustomStateListener(csl)
				.setJobVolatileObjectListener(vol)
				.setJobStopListener(getPluginStopListener())
				.setJobEventListener(jel)
				.setLockService(pluginLockService);
	}

	/**
	 * Only a BackupRecoveryFinishedJobStateInfo final state is analyzed; any other state returns
	 * without changes. With no recovered VM identifier, a stopped run returns quietly and any
	 * other run is marked FAILED and throws. Otherwise the VM is accounted in inventory and its
	 * VID is stored, and pending edits are then applied.
	 */
	private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, final JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException, JobObjectServiceException {
		JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();

		if (lastJobState == null || !(lastJobState instanceof BackupRecoveryFinishedJobStateInfo)) {
			return;
		}
		final BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
		if (finishedJob.getRecoveredVmIdentifier() == null) {
			if (wasStopped) {
				return;
			} else {
				jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
				throw new JobRunnerException(Lang.get("proxmox.services.jobrunner.jo.action.flashboot.no.vm2", new Object[] { srcInfo.getName() }));
			}
		} else {
			// The job object is reattached because it was loaded outside the current session.
			JobObject jobObjectR = gr.reattach(jobObject);

			//reconcile target object with inventory
			try {
				// Despite its name, this holds the target host's VID, read from getTargetLuVid.
				final String targetVid = jobObjectR.getTargetLuVid();
				
				AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
					@Override
					public <T> T execute() throws Exception {
						//prepare vm config
						DiscoveryItemAware<ProxmoxDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
						
						ProxmoxDiscoveryItem discoveryItem = targetLu.getDiscoveryItem();
						
						// The Proxmox VM id is taken from the recovered identifier, and a config
						// for that VM on the target host is built for accounting.
						VirtualMachineConfig proxmoxVm = ProxmoxUtils.createVm(gr, (ProxmoxHost) targetLu, ProxmoxIdentifierUtil.getVmId(finishedJob.getRecoveredVmIdentifier()));
						
						return (T) new AccountVirtualMachineRequest(proxmoxVm, (ProxmoxHost) targetLu, discoveryItem);
					}
				});
				
				// The response VM is null when accounting did not produce an inventory VM, and
				// that case marks the job object FAILED.
				AccountVirtualMachineResponse accountResponse = proxmoxDiscoveryService.accountVirtualMachine(accountRequest);
				VirtualMachine vm = accountResponse.getVm();
				
				if (vm != null) {
					vm = gr.reattach(vm);
					// Storing the VM's VID is what lets a later discard and closeLastPluginCall
					// find this VM.
					jobObjectR.setTargetVid(InventoryTypeService.toVid(vm));
					gr.save(jobObjectR);
					jobObjectService.updateJobObjectRuntimeStatus(jobObjectR, JobObjectRuntimeInfo.STATUS.RUNNING_VM);
				} else {
					jobObjectService.updateJobObjectRuntimeStatus(jobObjectR, JobObjectRuntimeInfo.STATUS.FAILED);
				}
			} catch (Throwable t) {
				// Any reconciliation failure, including one thrown by the closure, is wrapped in
				// JobRunnerException, which runFlashBootExecute converts into a failed response.
				throw new JobRunnerException(t);
			}

			// Pending edits are applied only while a target VID is recorded; otherwise the boot is
			// reported through a JobRunnerException.
			if (jobObjectR.getTargetVid() != null) {
				try {
					final JobObject finalJobObject = jobObjectR;
					// The write closure reattaches the job object again so the edits are saved
					// within the write.
					gr.write(() -> {
						JobObject jo = gr.reattach(finalJobObject);

						//apply pending edit changes of the job object
						jo.applyEditChanges();
						gr.save(jo);
					});

					return;
				} catch (Exception e) {
					throw new JobRunnerException(e);
				}
			} else {
				throw new JobRunnerException(Lang.get("proxmox.services.jobrunner.jo.action.flashboot.no.vm1", new Object[] { srcInfo.getName() }));
			}
		}
	}

	/**
	 * In this discard path, a finished state without a recovered VM identifier is taken to mean
	 * the VM is gone. The inventory reference is then removed unless other jobs block it, the
	 * target VID is cleared, and the status becomes DISCARDED. With an identifier present, the
	 * status stays DISCARDING.
	 */
	private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, final JobObject jobObject) throws JobObjectServiceException {
		JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();

		if (lastJobState == null || !(lastJobState instanceof BackupRecoveryFinishedJobStateInfo)) {
			return;
		}
		final BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
		if (finishedJob.getRecoveredVmIdentifier() == null) {
			JobObject jobObjectR = gr.reattach(jobObject);

			//reconcile target object with inventory
			try {
				// The VM may be null here if the VID no longer resolves; any failure from that
				// point is caught below.
				VirtualMachine vm = InventoryUtils.get(gr, jobObjectR.getTargetVid());

				//find jobs dependent on vm and remove vm if no other jobs depend on it
				GetDependentJobsRequest jobsRequest = GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL).setExcludeJob(jobObjectR.getJob());
				GetDependentJobsResponse response = jobService.getDependentJobs(jobsRequest);
				if (response.getBlockingJobs().isEmpty()) {
					//remove vm reference
					try {
						// The VM is removed with the INVENTORY_ONLY destroy type; a failure is
						// reported and the discard continues.
						DestroyVirtualMachineRequest destroyRequest = new DestroyVirtualMachineRequest().setVirtualMachine(vm).setDestroyType(DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY);
						proxmoxDiscoveryService.destroyVirtualMachine(destroyRequest);
					} catch (Exception ex) {
						alerter.error(ex);
					}
				}
			} catch (Throwable t) {
				// Errors while checking dependents are only reported, so the target VID is still
				// cleared and DISCARDED is still set.
				alerter.error(t);
			}

			//clear target object
			jobObjectR.setTargetVid(null);
			gr.save(jobObjectR);

			//update status
			jobObjectService.updateJobObjectRuntimeStatus(jobObjectR, JobObjectRuntimeInfo.STATUS.DISCARDED);
		} else {
			// The VM identifier is still present, so the job object is left in DISCARDING and its
			// target VID is kept.
			jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
		}
	}

	/**
	 * Adds the target VM to the last plugin job before the base class closes the call, so the
	 * closed call records which VM was booted or discarded.
	 */
	@Override
	protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
		// set target vm info if the vm is present in inventory
		com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
		// Without a last plugin job nothing is added, but the base close still runs.
		if (pluginJob != null) {
			sourceObject = gr.reattach(sourceObject);

			// The target VM is attached only when the source object has a target VID that still
			// resolves in inventory.
			if (sourceObject.getTargetVid() != null) {
				VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
				if (vm != null) {
					((VmBootJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
				}
			}
		}

		super.closeLastPluginCall(sourceObject);
	}

	/**
	 * Post-run and cleanup share the smaller weight constant, while the main run uses its own
	 * weight.
	 */
	@Override
	public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
		return CommonConstants.PROXMOX_FLASH_BOOT_DATA_COPY_OTHER_WEIGHT;
	}
	
	@Override
	public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
		return CommonConstants.PROXMOX_FLASH_BOOT_DATA_COPY_OTHER_WEIGHT;
	}

	/**
	 * The main run, whether boot or discard, reports the main flash-boot data copy weight.
	 */
	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		return CommonConstants.PROXMOX_FLASH_BOOT_DATA_COPY_WEIGHT;
	}
}
