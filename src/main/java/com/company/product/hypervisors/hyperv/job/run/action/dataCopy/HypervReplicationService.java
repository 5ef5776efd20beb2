/*
 * Prepares and post-processes Hyper-V replication runs, either from a live source VM or from a
 * backup object. Before a run, prepareReplicationPluginCall or
 * prepareReplicationFromBackupPluginCall converts inventory hosts, transporters, disk and NIC
 * mappings and job options into a VmReplicationJobImpl or BackupReplicationJobImpl. It then wraps
 * that job in an ExecuteJobRequest with progress, stop, event, volatile-object and lock handlers.
 * After a run, analyzeTargetObject reads the plugin's finished state, accounts the replica VM and
 * its savepoints through the discovery service, and records the replica's id as the source
 * object's target VM id. Both prepare methods read that target VM id to fill in the target VM and
 * last savepoint, so what one run records shapes the next plugin job. applyTargetToLastPluginJob
 * copies the same known target VM into an existing plugin job.
 */
package com.company.product.hypervisors.hyperv.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.job.replication.VmReplicationJobImpl;
import com.company.product.api.plugin.plugins.hyperv.job.replication.VmReplicationMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.job.replication.backup.BackupReplicationJobImpl;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping.ReplicationMappingResolver;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobPluginEventListener;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobVolatileObjectListener;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractReplicationService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring bean for Hyper-V replication. analyzeTargetObject and applyTargetToLastPluginJob override
 * the base replication service, while the two prepare methods are public entry points of their
 * own.
 */
@Service
public class HypervReplicationService extends AbstractReplicationService {

	/**
	 * Used only on the backup path, to select the savepoint that supplies the repository, the disk
	 * and NIC mappings and the encryption info.
	 */
	@Autowired
	private SavepointService savepointService;

	/**
	 * Used after a run to account the replica VM and the savepoints the plugin reported.
	 */
	@Autowired
	private HypervDiscoveryService hypervDiscoveryService;

	/**
	 * Turns discovery items and hosts into the host info objects that the plugin job carries.
	 */
	@Autowired
	private HypervPluginDtoHelperService hypervPluginDtoHelperService;

	/**
	 * The qualifier picks the Hyper-V resolver. It resolves the target storage for the VM
	 * configuration file and is passed to every disk and NIC mapping builder.
	 */
	@Autowired
	@Qualifier("HypervReplicationMappingResolver")
	private ReplicationMappingResolver mappingResolver;

	/**
	 * Used only by the live-VM path, to list the networks of the target host for the NIC mapping.
	 */
	@Autowired
	private NetworkService networkService;

	/**
	 * Returns the savepoint UUIDs of a finished replication, or null when no new savepoint was
	 * accounted. It throws when no replica VM exists after an unstopped run, or when the source
	 * object has no target VM id once accounting is done. Any failure during accounting is
	 * rethrown wrapped in JobRunnerException.
	 */
	@Override
	public String[] analyzeTargetObject(final RunDataCopyResponse runDataCopyResponse,
			DateTime executionStartTime, SourceObject sourceObject, final SourceObjectInfo srcInfo,
			final boolean wasStopped) throws JobRunnerException {

		// Stays null unless the finished state reports savepoint UUIDs and a target VM is known,
		// so a null return also covers a successful run without a savepoint.
		String[] savePointUuidList = null;

		JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();

		// instanceof is false for null, so a run with no recorded last plugin state returns null
		// instead of failing.
		if (!(lastJobState instanceof VmReplicationFinishedJobStateInfo)) {
			return null;
		}

		final VmReplicationFinishedJobStateInfo finishedJob = (VmReplicationFinishedJobStateInfo) lastJobState;

		// Without a replica, a stopped run is a normal outcome and returns null, while an
		// unstopped run is an error.
		if (finishedJob.getReplicaVm() == null) {

			// Workflow stop happened before replica was created
			if (wasStopped) {
				return null;
			}

			throw new JobRunnerException(
					Lang.get("hyperv.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
		}

		sourceObject = gr.reattach(sourceObject);

		try {

			// Update target VM info from plugin
			final String targetVid = sourceObject.getTargetLuVid();

			// The inventory lookups and host casts run inside the closure given to readAndReturn,
			// and only the finished request leaves it. The target LU must be a HypervHost, because
			// it is cast to one both for createVm and for the request.
			AccountVirtualMachineRequest accountRequest = gr
					.readAndReturn(new ExecuteAndReturnClosure() {

						@Override
						public <T> T execute() throws Exception {

							DiscoveryItemAware<HypervDiscoveryItem> targetLu = InventoryUtils.getExisting(gr,
									targetVid);

							HypervDiscoveryItem discoveryItem = targetLu.getDiscoveryItem();

							// The replica reported by the plugin is identified only by its
							// identifier, which createVm resolves against the target host.
							JobObjectInfo joi = finishedJob.getReplicaVm();

							Msvm_ComputerSystem hypervVm = HypervUtils.createVm(joi.getIdentifier(), gr,
									(HypervHost) targetLu);

							return (T) new AccountVirtualMachineRequest(hypervVm, discoveryItem, (HypervHost) targetLu);
						}
					});

			// Get the "real" last VM
			VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());

			try {
				// The VM is accounted as a replica only when the finished state carries savepoint
				// UUIDs.
				accountRequest.setReplica(finishedJob.getSavepointUuid() != null);

				AccountVirtualMachineResponse accountResponse = this.hypervDiscoveryService
						.accountVirtualMachine(accountRequest);

				VirtualMachine updatedVm = accountResponse.getVm();

				// When accounting returns a VM, its id replaces the stored target VM id, so later
				// steps and the next run's prepare call use the accounted VM. A null result keeps
				// the previously known target VM.
				if (updatedVm != null) {
					updatedVm = gr.reattach(updatedVm);

					sourceObject.setTargetVid(InventoryTypeService.toVid(updatedVm));

					// save the target vm id to sourceobject
					gr.save(sourceObject);

					targetItem = updatedVm;
				}
			} catch (HypervDiscoveryServiceException e) {

				// An accounting failure is fatal only when no target VM was already known. The
				// outer catch then wraps it in JobRunnerException.
				if (targetItem == null) {
					throw e;
				}

				// A known target VM exists, so the accounting error is only logged
				this.alerter.error(e);
			}

			// With no known or accounted target VM, savepoint accounting is skipped, and the
			// target VM id check after this block raises the missing-VM error.
			if (targetItem != null) {
				if (finishedJob.getSavepointUuid() != null) {
					// Replica is available
					targetItem.setIsReplica(true);
					gr.save(targetItem);

					// Prefer the reported snapshot creation time as savepoint time
					if (finishedJob.getCreatedSnapshotTime() != null) {
						// The plugin's snapshot time replaces the execution start time as the
						// savepoint time. For example, a run started at 10:00 whose snapshot was
						// taken at 10:05 is accounted at 10:05.
						executionStartTime = finishedJob.getCreatedSnapshotTime();
					}

					final AccountSavepointsRequest request = new AccountSavepointsRequest(targetItem,
							finishedJob.getSavepointUuid(), executionStartTime);

					this.hypervDiscoveryService.accountSavepoints(request);
					// The returned array is exactly the reported UUIDs, in the order the plugin
					// gave them.
					savePointUuidList = finishedJob.getSavepointUuid();

					// Remove consistency check if one was scheduled
					if (sourceObject.getDataConsistencyCheckEnabled() != null
							&& sourceObject.getDataConsistencyCheckEnabled()) {
						sourceObject.setDataConsistencyCheckEnabled(false);
						gr.save(sourceObject);
					}
				}
			}
		} catch (Throwable t) {
			// Catching Throwable turns every failure here, including the rethrown discovery
			// exception, into a JobRunnerException.
			throw new JobRunnerException(t);
		}

		// This check runs only after accounting, so a target VM id set by accounting satisfies it.
		if (sourceObject.getTargetVid() != null) {

			try {

				// The copy is needed because sourceObject is reassigned earlier in the method, and
				// a lambda may capture only effectively final variables.
				final SourceObject finalSourceObject = sourceObject;
				// The pending edit changes are applied to the source object and saved inside the
				// write block, after the target VM id has been settled.
				gr.write(() -> {
					final SourceObject so = gr.reattach(finalSourceObject);
					so.applyEditChanges();
					gr.save(so);
				});

			} catch (Exception e) {
				throw new JobRunnerException(e);
			}

		} else {

			throw new JobRunnerException(
					Lang.get("hyperv.services.jobrunner.jo.action.replication.no.vm1", srcInfo.getName()));
		}

		return savePointUuidList;
	}

	/**
	 * Fills in the target VM of a plugin job from the source object's target VM id. It does
	 * nothing for a null job, for a missing id, or when that id no longer resolves to a VM.
	 */
	@Override
	public void applyTargetToLastPluginJob(final Job pluginJob, SourceObject sourceObject) {

		if (pluginJob == null) {
			return;
		}

		sourceObject = gr.reattach(sourceObject);

		if (sourceObject.getTargetVid() != null) {
			final VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());

			if (vm != null) {
				// The target VM is set through the replication job's own type. Any job that is not
				// a VmReplicationJobImpl takes the BackupReplicationJobImpl branch.
				if (pluginJob instanceof VmReplicationJobImpl) {
					((VmReplicationJobImpl) pluginJob)
							.setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
				} else {
					((BackupReplicationJobImpl) pluginJob)
							.setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
				}
			}
		}
	}

	/**
	 * Builds the request for replicating a live VM. sourceTransporter is converted without a null
	 * check, while targetTransporter may be null, in which case no target transporter info is
	 * sent. The returned request carries the caller's listeners and quiescing service, plus its
	 * own event listener, volatile-object listener and lock service.
	 */
	public ExecuteJobRequest prepareReplicationPluginCall(final EventConstants.ACTIVITY activity,
			final DateTime startTime, com.company.product.services.job.management.core.model.Job replicationJob,
			JobExecution jobExecution, JobOptions jobOptions, SourceObject sourceObject,
			VirtualMachine sourceItem, String targetName, TransporterHost sourceTransporter,
			TransporterHost targetTransporter, int disksToProcess, boolean isNetworkTestMode, boolean skipSwap,
			boolean skipUnusedBlocks, JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
			JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
			boolean resetHypervisorBeforeRun, JobProgressListener progressListener,
			JobCustomStateListener customStateListener, JobStopListener stopListener, Long bandwidthLimit,
			QuiescingService quiescingService, boolean useAppAware, boolean appAwareIgnoreErrors) throws Exception {

		sourceObject = gr.reattach(sourceObject);
		replicationJob = gr.reattach(replicationJob);
		jobExecution = gr.reattach(jobExecution);
		jobOptions = gr.reattach(jobOptions);
		// Name, event ownership and lock ownership come from the execution's job. replicationJob
		// supplies the timezone and the network acceleration mode.
		com.company.product.services.job.management.core.model.Job currentJob = jobExecution.getJob();
		VmReplicationJobImpl pluginJob = new VmReplicationJobImpl();

		// Convert source
		HypervDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
		HypervHost sourceHost = sourceItem.getHost();

		HypervHypervisorHostInfo sourceHostInfo = this.hypervPluginDtoHelperService.toPluginType(sourceDi, sourceHost,
				gr);
		// A null proxy transporter means no proxy info is attached for that side.
		TransporterHost sProxyTransporter = HypervUtils.getProxyTransporter(gr, sourceDi);

		// Convert target
		HypervHost targetLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
		HypervDiscoveryItem targetDi = targetLu.getDiscoveryItem();
		TargetHostInfo targetHostInfo = this.hypervPluginDtoHelperService.toPluginTargetHostType(targetDi, targetLu,
				gr);
		TransporterHost tProxyTransporter = HypervUtils.getProxyTransporter(gr, targetDi);

		// Convert transporter
		TransporterHostInfo targetTransporterInfo = null;
		TransporterHostInfo sourceTransporterInfo = HypervPluginDtoHelperService.toPluginType(gr, sourceTransporter);

		if (targetTransporter != null) {
			targetTransporterInfo = HypervPluginDtoHelperService.toPluginType(gr, targetTransporter);
		}

		if (sProxyTransporter != null) {
			sourceTransporterInfo.setTransporterHostProxyInfo(sProxyTransporter.toTransporterHostProxyInfo());
		}

		// Target proxy info is attached only when both a target proxy and a target transporter
		// exist.
		if (tProxyTransporter != null && targetTransporterInfo != null) {
			targetTransporterInfo.setTransporterHostProxyInfo(tProxyTransporter.toTransporterHostProxyInfo());
		}

		// Convert replica host if available
		VirtualMachine replicaItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
		// On a first run there is no replica, so the replica host info, the target VM and the last
		// savepoint UUID in the plugin job are all null.
		HypervDiscoveryItem replicaDi = (replicaItem == null) ? null : replicaItem.getDiscoveryItem();
		TargetHostInfo replicaHostInfo = (replicaItem == null) ? null
				: this.hypervPluginDtoHelperService.toPluginTargetHostType(replicaDi, replicaItem.getHost(), gr);

		// For a clustered source whose replica already exists, the plugin targets the host the
		// replica actually lives on, not the configured target LU.
		if (sourceItem.isClustered() && replicaHostInfo != null) {
			targetHostInfo = replicaHostInfo;
		}

		// Build disk mapping
		Map<String, String> vdiskMapping = this.dataCopyProcessingService
				.createDiskMappingForReplication(sourceObject, sourceItem, this.mappingResolver);

		// Build NIC mapping
		Map<String, String> vnicMapping = null;
		// Networks are listed from the configured target LU even when targetHostInfo was switched
		// to the replica's host.
		List<Network> availableTargetNetworks = this.networkService.getByHost(targetLu);

		// Network test mode uses a separate NIC mapping builder. Both builders take the same
		// inputs.
		if (isNetworkTestMode) {

			vnicMapping = this.dataCopyProcessingService
					.createNicMappingFromNetworkMappingForReplicationJobInTestMode(jobOptions, sourceItem,
							sourceObject, this.mappingResolver, availableTargetNetworks);

		} else {

			vnicMapping = this.dataCopyProcessingService.createNicMappingFromNetworkMappingForReplicationJob(jobOptions,
					sourceItem, sourceObject, this.mappingResolver, availableTargetNetworks);
		}

		// Build mapping info
		VmReplicationMappingInfo mappingInfo = new VmReplicationMappingInfo(
				this.mappingResolver.resolveConfigFileTargetStorage(sourceObject), vdiskMapping, vnicMapping,
				JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode()));

		// Initial annotation
		String annotation = Lang.get("hyperv.services.job.execution.annotation",
				BrandingResolver.getApplicationName(),
				RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

		// Enable Encryption
		boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, currentJob, sourceItem);

		// Network acceleration mode
		JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter,
				targetTransporter, replicationJob, sourceItem, false);

		// User credentials
		Credential credential = (sourceObject.getCredentialVid() == null) ? null
				: ((Credential) InventoryUtils.get(gr, sourceObject.getCredentialVid()));

		// Get app aware agent enabled setting
		boolean enableAppAwareAgent = isEnableAppAwareAgent(jobOptions);

		// Convert start time to the job timezone
		DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());
		// Each call generates a new UUID, so every prepared plugin job has a distinct identity.
		String uuid = UUID.randomUUID().toString();

		// Skipping unused blocks is forced off for non-Windows sources, and the check also needs
		// the consistency flag set. For example, a Linux source with skipUnusedBlocks true ends
		// with both values false, whatever the flag says.
		skipUnusedBlocks = skipUnusedBlocks && sourceItem.isWindowsPlatform();
		// auto check will be enabled only for windows platform
		boolean checkSkipUnusedBlocks = skipUnusedBlocks && sourceObject.getDataConsistencyCheckEnabled() != null
				&& sourceObject.getDataConsistencyCheckEnabled();

		// Set custom plugin block size
		Integer blockSize = this.dataCopyProcessingService.getBlockSize();

		// Build plugin job
		pluginJob.setName(currentJob.getName()).setUuid(uuid).setInitialAnnotation(annotation)
				.setJobStartDate(jobStart).setSourceTransporter(sourceTransporterInfo)
				.setTargetTransporter(targetTransporterInfo).setSourceHostInfo(sourceHostInfo)
				.setTargetHostInfo(targetHostInfo).setReplicaHostInfo(replicaHostInfo)
				.setDisksToProcess(disksToProcess)
				.setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()),
						sourceItem.isClustered())
				.setTargetVmName(targetName)
				.setTargetVm((replicaItem == null) ? null
						: new JobObjectInfo(replicaItem.getUuid(), replicaItem.getName()))
				.setVmMappingInfo(mappingInfo)
				.setLastSavepointUuid((replicaItem != null) ? replicaItem.getLastSavepointUuid() : null)
				.setUseAppAwareProcessing(useAppAware).setEnableAppAwareAgentMode(enableAppAwareAgent)
				.setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
				.setNetworkAccelerationMode(networkAccelerationMode).setEncryptData(useEncryption)
				.setSkipSwap(skipSwap).setSkipUnusedBlocks(skipUnusedBlocks)
				.setCheckSkipUnusedBlocks(checkSkipUnusedBlocks)
				.setProfilingEnabled(jobOptions.isProfilingEnabled()).setBlockSize(blockSize)
				.setDiffTrackingMode(differentialTrackingMode)
				.setDiffTrackingFallbackAction(differentialTrackingFallbackAction)
				.setResetCbt(resetHypervisorBeforeRun)
				// Set plugin timestamp formatting config
				.setFormattedJobStartDate(
						LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
				.setCredential(PluginDtoHelperService.toPluginType(credential, sourceItem.getIpAddresses()))
				.setBandwidthLimit(bandwidthLimit)
				.setTimestampFormat(LocaleUtils.getTimestampFormat10());

		// set custom job state if available in sourceobject
		pluginJob.setCustomState(sourceObject.getCustomState());

		// Create volatile object listener
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		// The source and target discovery items and hosts are each passed in two parameter
		// positions. The backup variant passes null for the source positions.
		HypervJobVolatileObjectListener vol = new HypervJobVolatileObjectListener(this.volatileObjectService,
				this.gr, this.runAsService, accountInfo, currentJob, sourceDi, targetDi, sourceDi, targetDi,
				sourceHost, targetLu, sourceHost, targetLu, activity);

		// Create job event listener
		PluginEventListener jel = new HypervJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION,
				activity, this.integrationLocatorService, this.alerter, accountInfo, currentJob, jobExecution,
				sourceObject, sourceTransporter, targetTransporter, targetName, null, null);

		// Create lock service
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
				LockOwner.create(currentJob),
				LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);

		// Build request
		return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(progressListener)
				.setCustomStateListener(customStateListener).setJobVolatileObjectListener(vol)
				.setJobStopListener(stopListener).setJobEventListener(jel)
				.setQuiescingService(quiescingService).setLockService(pluginLockService);

	}

	/**
	 * True only when the app-aware mode is not NONE and the agent mode is ENABLED. The constants
	 * are compared with equals, so a null mode never throws. A null app-aware mode counts as not
	 * NONE, but a null agent mode makes the result false.
	 */
	boolean isEnableAppAwareAgent(JobOptions jobOptions) {
		return (!JobOptions.APP_AWARE_MODE.NONE.equals(jobOptions.getApplicationAwareMode())
				&& JobOptions.APP_AWARE_AGENT_MODE.ENABLED
				.equals(jobOptions.getApplicationAwareAgentMode()));
	}

	/**
	 * Builds the request for replicating from a backup object. There is no source host, so only
	 * the target side is converted, and the disk and NIC mappings come from the selected
	 * savepoint. The method throws JobActionException when the savepoint is encrypted and still
	 * needs a password. No quiescing service is set on the returned request.
	 */
	public ExecuteJobRequest prepareReplicationFromBackupPluginCall(final EventConstants.ACTIVITY activity,
			final DateTime startTime, com.company.product.services.job.management.core.model.Job replicationJob,
			JobExecution currentJobExecution, JobObject sourceObject, BackupObject sourceItem, String targetName,
			TransporterHost sourceTransporter, TransporterHost targetTransporter, int disksToProcess,
			JobProgressListener progressListener, JobCustomStateListener customStateListener,
			JobStopListener stopListener, Long bandwidthLimit) throws Exception {

		sourceObject = gr.reattach(sourceObject);
		replicationJob = gr.reattach(replicationJob);
		currentJobExecution = gr.reattach(currentJobExecution);
		com.company.product.services.job.management.core.model.Job currentJob = currentJobExecution.getJob();
		BackupReplicationJobImpl pluginJob = new BackupReplicationJobImpl();

		// Convert target
		HypervHost targetLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
		HypervDiscoveryItem targetDi = targetLu.getDiscoveryItem();
		TargetHostInfo targetHostInfo = this.hypervPluginDtoHelperService.toPluginTargetHostType(targetDi, targetLu,
				gr);

		// Convert source and target transporters
		TransporterHostInfo targetTransporterInfo = null;
		TransporterHostInfo sourceTransporterInfo = HypervPluginDtoHelperService.toPluginType(gr, sourceTransporter);

		if (targetTransporter != null) {
			targetTransporterInfo = HypervPluginDtoHelperService.toPluginType(gr, targetTransporter);
		}

		// proxy transporter
		TransporterHost tProxyTransporter = HypervUtils.getProxyTransporter(gr, targetDi);
		// Stays null in direct-connect mode or without a proxy. Otherwise it is sent as the
		// separate target proxy transporter.
		TransporterHostInfo tTransporterHostInfo = null;

		if (tProxyTransporter != null) {
			// In direct-connect mode, proxy info is attached to the target transporter, and only
			// if one was given.
			if (tProxyTransporter.isActiveDirectConnect()) {
				// direct connect mode
				if (targetTransporterInfo != null) {
					targetTransporterInfo.setTransporterHostProxyInfo(tProxyTransporter.toTransporterHostProxyInfo());
				}
			} else {
				// other modes
				tTransporterHostInfo = PluginDtoHelperService.toPluginType(tProxyTransporter);
			}
		}

		// Get replica VM if available
		VirtualMachine replicaItem = InventoryUtils.get(gr, sourceObject.getTargetVid());

		// Select savepoint
		SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(null, sourceItem, false);

		// select actual repository
		BackupRepository sourceBackupRepository = sourceItem.getRepository();
		// For a federated repository, the repository is replaced by the one that actually holds
		// the selected savepoint. That replacement is what gets sent to the plugin and whose id is
		// passed to the event listener.
		if (sourceBackupRepository.isFederatedRepository()) {
			sourceBackupRepository = gr.get(BackupRepository.class,
					spSelectionResult.getSavepoint().getActualRepositoryId());
		}

		// Build mapping info
		JobOptions jobOptions = replicationJob.getJobOptions();

		// Both mappings are derived from the selected savepoint rather than from a live VM.
		Map<String, String> vdiskMapping = this.dataCopyProcessingService.createDiskMappingForRecovery(replicationJob,
				sourceObject, activity, spSelectionResult, this.mappingResolver);
		Map<String, String> vnicMapping = this.dataCopyProcessingService.createNicMappingForRecovery(sourceObject,
				spSelectionResult, this.mappingResolver);

		String targetConfigStorageMorId = this.mappingResolver.resolveConfigFileTargetStorage(sourceObject);

		// Unlike the live path, the mapping info carries no thin flag. Thin conversion is sent
		// separately through setConvertToThinDisk.
		BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, vdiskMapping,
				vnicMapping);

		// Initial annotation
		String annotation = Lang.get("hyperv.services.job.execution.annotation",
				BrandingResolver.getApplicationName(),
				RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

		// Enable Encryption
		boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, currentJob, sourceItem);

		// Enable Thin disk convert
		boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());

		// Convert start time to the job timezone
		DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());
		String uuid = UUID.randomUUID().toString();
		// Encryption options
		BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(
				spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());

		// An encrypted savepoint that still needs a password raises an alarm and fails the action.
		// An encrypted savepoint with a password goes on only if the transporters pass validation,
		// and an unencrypted one skips both steps.
		if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
			this.alarm(new EventBecr002(replicationJob, sourceItem, describe(replicationJob.getHvType())));
			throw new JobActionException(
					Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
		} else if (backupEncryptionInfo.isUseBackupEncryption()) {
			validateCompatibleTransporter(currentJob, sourceItem, sourceTransporter, targetTransporter);
		}

		// Build plugin job
		pluginJob.setName(currentJob.getName()).setUuid(uuid).setInitialAnnotation(annotation)
				.setJobStartDate(jobStart).setSourceTransporter(sourceTransporterInfo)
				.setTargetTransporter(targetTransporterInfo).setTargetProxyTransporter(tTransporterHostInfo)
				.setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
				.setSourceBackupRepository(
						PluginDtoHelperService.toPluginType(gr, sourceBackupRepository, false))
				.setTargetHostInfo(targetHostInfo).setDisksToProcess(disksToProcess).setTargetVmName(targetName)
				.setTargetVm((replicaItem == null) ? null
						: new JobObjectInfo(replicaItem.getUuid(), replicaItem.getName()))
				.setLastSavepointUuid((replicaItem != null) ? replicaItem.getLastSavepointUuid() : null)
				.setMappingInfo(mappingInfo)
				.setLastBackupSavepointUuid(sourceItem.getLastSavepointUuid()).setEncryptData(useEncryption)
				.setConvertToThinDisk(convertToDiskToThin)
				.setFormattedJobStartDate(
						LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
				.setProfilingEnabled(jobOptions.isProfilingEnabled()).setBandwidthLimit(bandwidthLimit)
				.setTimestampFormat(LocaleUtils.getTimestampFormat10())
				// Encryption
				.setBackupEncryptionInfo(backupEncryptionInfo);

		// custom state
		pluginJob.setCustomState(sourceObject.getCustomState());

		// Create volatile object listener
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		// The source discovery item and host positions are null because the source is a backup
		// object, not a host.
		HypervJobVolatileObjectListener vol = new HypervJobVolatileObjectListener(this.volatileObjectService,
				this.gr, this.runAsService, accountInfo, currentJob, null, targetDi, null, targetDi, null, targetLu,
				null, targetLu, activity);

		// Create job event listener
		PluginEventListener jel = new HypervJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION,
				activity, this.integrationLocatorService, this.alerter, accountInfo, currentJob,
				currentJobExecution, sourceObject, sourceTransporter, targetTransporter, targetName,
				InventoryTypeService.toVid(sourceBackupRepository), null);

		// Create lock service
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
				LockOwner.create(currentJob),
				LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);

		// Build request
		return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(progressListener)
				.setCustomStateListener(customStateListener).setJobVolatileObjectListener(vol)
				.setJobStopListener(stopListener).setJobEventListener(jel).setLockService(pluginLockService);
	}
}
