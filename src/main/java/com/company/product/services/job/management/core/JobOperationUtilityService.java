/*
 * Builds deferred task closures that remove a job's target items (backups or VMs) and that ask
 * hypervisor plugins to clean up the per-object custom state stored on source objects; it also
 * derives target object names. Target removal reads target VIDs in a read transaction, drops VIDs
 * that other jobs still depend on, resolves the rest to inventory items, then picks backup removal
 * or VM destruction by job type. Custom-state cleanup snapshots each object's state bytes and
 * hypervisor type, then calls the plugin JobService cleanup, reusing one JobService per plugin
 * type within a run. Builders return null when nothing is left to do, and callers either queue the
 * closure or run cleanup at once.
 */
package com.company.product.services.job.management.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.exception.HypervisorVmIsRunningException;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSessionListenerImpl;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring singleton whose only fields are injected collaborators, so concurrent calls share no
 * per-call state.
 */
@Component
public class JobOperationUtilityService {
	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;
	@Autowired
	private GetDependentJobsOperation getDependentJobsOperation;
	/**
	 * Receives item-level errors and the skip notice; together with alerterDump it also backs the
	 * plugin log service created for each cleanup run.
	 */
	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;
	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;
	/**
	 * Used for reads (readAndReturn), writes, reattaching detached entities and inventory lookups.
	 */
	@Autowired
	protected GenericResolver gr;
	@Autowired
	private PluginService pluginService;
	@Autowired
	private IntegrationLocatorService integrationLocatorService;
	@Autowired
	private TaskExecutorService taskExecutorService;
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
	@Autowired
	private RealtimeReplicationJobService realtimeReplicationJobService;
	@Autowired
	protected RunAsService runAsService;

	/**
	 * Collects only top-level target VIDs (children excluded) in a read, deletes the realtime
	 * replication journal, then builds the task. The journal is deleted before filtering, so it is
	 * gone even if every target turns out to be blocked and null is returned. Any Throwable is
	 * wrapped in JobServiceException.
	 */
	public TaskClosure createRemovalTaskForJobTargets(Job job, BackupObject.REMOVE_ACTION removeAction) throws JobServiceException {
		try {
			// The job is reattached inside the read so its object collection can be walked within
			// that transaction.
			List<String> vidList = (List) gr.readAndReturn(new ExecuteAndReturnClosure() {
				public <T> T execute() throws Exception {
					return (T) JobOperationUtilityService.this.collectVidList(JobOperationUtilityService.this.gr.reattach(job), false);
				}
			});
			this.realtimeReplicationJobService.deleteJournal(job);
			return createRemovalTaskForJobTargets(job, vidList, removeAction);
		} catch (Throwable t) {
			throw new JobServiceException(t);
		}
	}

	/**
	 * filterVidList removes blocked VIDs from explicitTargets in place, so the caller's list
	 * changes. With targets [a, b] where b is still used by another job, only a is passed on; if
	 * all are blocked, null is returned.
	 */
	public TaskClosure createRemovalTaskForJobTargets(Job job, List<String> explicitTargets, BackupObject.REMOVE_ACTION removeAction) throws JobServiceException {
		filterVidList(job, explicitTargets);
		return explicitTargets.isEmpty() ? null : createRemovalTaskFor(job.getType(), explicitTargets, job.getTargetStorageType(), removeAction);
	}

	/**
	 * Builds a deferred cleanup task for objects that currently hold custom state; objects that
	 * already have a backup-removal time set are left out when the task is built.
	 */
	public TaskClosure createRemovalTaskForJobCustomStates(Job job) throws JobServiceException {
		try {
			List<SourceObject> jobObjectsHaveCustomState = (List<SourceObject>) this.gr.readAndReturn(new ExecuteAndReturnClosure() {
				public <T> T execute() throws Exception {
					return (T) JobOperationUtilityService.this.collectJobObjectsHaveCustomState(JobOperationUtilityService.this.gr.reattach(job));
				}
			});
			return createRemovalTaskForJobCustomStates(job, jobObjectsHaveCustomState);
		} catch (Throwable t) {
			throw new JobServiceException(t);
		}
	}

	/**
	 * Runs plugin cleanup immediately, with no filter on backup-removal time, and only afterwards
	 * clears and saves customState in a write. If cleanup ends with an exception that is not
	 * caught per item, the write never runs and the state stays stored. The storage type comes
	 * from the passed job, the job type from the reattached one.
	 */
	public void cleanupCustomStates(Job job) throws JobServiceException {
		try {
			Job localJob = this.gr.reattach(job);
			List<SourceObject> jobObjectsHaveCustomState = (List<SourceObject>) this.gr.readAndReturn(new ExecuteAndReturnClosure() {
				public <T> T execute() throws Exception {
					return (T) JobOperationUtilityService.this.collectJobObjectsHaveCustomState(localJob);
				}
			});
			// Holders snapshot the state bytes and hypervisor type before the fields are cleared
			// below.
			List<CustomStateHolder> customStateHolders = new ArrayList<>(jobObjectsHaveCustomState.size());
			jobObjectsHaveCustomState.forEach(jobObject -> addCustomStateHolder(localJob, customStateHolders, jobObject));
			cleanupCustomStates(localJob.getType(), customStateHolders, job.getTargetStorageType());
			// Clearing runs even for objects whose plugin cleanup failed with a logged error,
			// because those errors are caught inside cleanupCustomStates.
			this.gr.write(() -> {
						jobObjectsHaveCustomState.forEach(jobObject -> {
							jobObject.setCustomState(null);
							this.gr.save(jobObject);
						});
					}
			);
		} catch (Throwable t) {
			throw new JobServiceException(t);
		}
	}

	public TaskClosure createRemovalTaskForJobCustomStates(Job job, List<SourceObject> explicitJobObjects) {
		return explicitJobObjects.isEmpty() ? null : createCustomStatesRemovalTaskFor(job, explicitJobObjects);
	}

	/**
	 * Site-recovery form: one hypervisor type is applied to every object instead of being resolved
	 * per object.
	 */
	public TaskClosure createRemovalTaskForJobCustomStates(Job.TYPE jobType, CommonConstants.HvType hvType, List<? extends SourceObject> explicitSourceObjects, Job.TARGET_STORAGE_TYPE targetStorageType) {
		return explicitSourceObjects.isEmpty() ? null : createCustomStatesRemovalTaskFor(jobType, hvType, explicitSourceObjects, targetStorageType);
	}

	/**
	 * Returns parents with non-null custom state first, then their children with non-null state;
	 * children of a parent without state are never examined. Example: P(state) with C1(state),
	 * C2(null), and Q(null) with D(state) gives [P, C1].
	 */
	private List<SourceObject> collectJobObjectsHaveCustomState(Job job) throws JobServiceException {
		try {
			List<SourceObject> sourceObjects = new ArrayList<>();
			List<SourceObject> jobObjects = job.getObjects().stream().filter(jo -> (jo.getCustomState() != null)).collect(Collectors.toList());
			if (!jobObjects.isEmpty()) {
				sourceObjects.addAll(jobObjects);
				Iterator<SourceObject> iterator = jobObjects.iterator();
				while (iterator.hasNext()) {
					SourceObject so = iterator.next();
					if (so.getChildren() != null && !so.getChildren().isEmpty()) {
						List<SourceObject> children = so.getChildren().stream().filter(child -> (child.getCustomState() != null)).collect(Collectors.toList());
						if (!children.isEmpty())
							sourceObjects.addAll(children);
					}
				}
			}
			return sourceObjects;
		} catch (Throwable t) {
			throw new JobServiceException(t);
		}
	}

	/**
	 * Value snapshot for one cleanup call; the chained Lombok setters return the holder, which
	 * lets addCustomStateHolder fill it in one expression.
	 */
	@Data
	@Accessors(chain = true)
	private class CustomStateHolder {
		private String sourceVid;

		private byte[] customState;

		private CommonConstants.HvType hvType;

		private SourceObject sourceObject;
	}

	/**
	 * Skips objects whose backup-removal time is set and returns null if none remain. The job type
	 * is captured now, but the target storage type is read from the job only when the task runs.
	 */
	private TaskClosure createCustomStatesRemovalTaskFor(Job job, List<SourceObject> sourceObjects) {
		if (sourceObjects.isEmpty())
			return null;
		List<CustomStateHolder> customStateHolders = new ArrayList<>(sourceObjects.size());
		for (SourceObject sourceObject : sourceObjects) {
			if (sourceObject.getRemoveBoDatetime() != null)
				continue;
			addCustomStateHolder(job, customStateHolders, sourceObject);
		}
		if (customStateHolders.isEmpty())
			return null;
		Job.TYPE jobType = job.getType();
		return factory -> cleanupCustomStates(jobType, customStateHolders, job.getTargetStorageType());
	}

	/**
	 * The hypervisor type defaults to the job's; when the source VID denotes a backup that
	 * resolves to a BackupObject, that backup's own type is used instead, so plugin and
	 * integration lookups follow the backup.
	 */
	private void addCustomStateHolder(Job job, List<CustomStateHolder> customStateHolders, SourceObject sourceObject) {
		CommonConstants.HvType hvType = job.getHvType();
		if (InventoryTypeService.isBackup(sourceObject.getSourceVid())) {
			BackupObject bo = (BackupObject) InventoryUtils.get(this.gr, sourceObject.getSourceVid());
			if (bo != null)
				hvType = bo.getHvType();
		}
		CustomStateHolder customStateHolder = new CustomStateHolder();
		customStateHolder.setSourceVid(sourceObject.getSourceVid())
				.setCustomState(sourceObject.getCustomState()).setHvType(hvType).setSourceObject(sourceObject);
		customStateHolders.add(customStateHolder);
	}

	/**
	 * For each holder the hypervisor type is mapped to a plugin type, and a cached JobService is
	 * reused or one is created on a miss. A plugin without job execution support is not cached, so
	 * it is created again for the next holder of that type and the holder is skipped.
	 */
	private void cleanupCustomStates(Job.TYPE jobType, List<CustomStateHolder> customStateHolders, Job.TARGET_STORAGE_TYPE targetStorageType) {
		PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(this.alerter, this.alerterDump);
		Map<PluginConstants.PLUGIN_TYPE, com.company.product.api.plugin.features.job.JobService> pluginTypeJobServiceMap = new HashMap<>(4);
		for (CustomStateHolder customStateHolder : customStateHolders) {
			try {
				PluginConstants.PLUGIN_TYPE pluginType = PluginDtoHelperService.toPluginType(customStateHolder.getHvType());
				com.company.product.api.plugin.features.job.JobService jobService = pluginTypeJobServiceMap.get(pluginType);
				if (jobService == null) {
					Plugin plugin = this.pluginService.createPluginInstance(pluginType, pluginLogService);
					if (plugin instanceof SupportsJobExecution) {
						jobService = ((SupportsJobExecution) plugin).getJobService();
						pluginTypeJobServiceMap.put(pluginType, jobService);
					}
				}
				if (jobService != null) {
					PluginConstants.JOB_TYPE pluginJobType = PluginDtoHelperService.toPluginType(jobType, targetStorageType);
					HostInfo hostInfo = null;
					try {
						// A failing host lookup, including a missing integration for the type, is
						// logged and cleanup goes on with null host info.
						HypervisorDiscoveryIntegration integration = this.integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).get(customStateHolder.getHvType());
						hostInfo = integration.getHostInfoByVid(customStateHolder.getSourceVid());
					} catch (Exception e) {
						this.alerter.error(e);
					}
					AbstractPluginBackupObject.SOURCE_TYPE sourceType = null;
					// A source type is sent only for backup copy jobs, taken from an existing
					// BackupObject with a non-null source type; valueOf maps by constant name, so
					// both enums need matching names.
					if (PluginConstants.JOB_TYPE.BACKUP_COPY.equals(pluginJobType)) {
						Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(this.gr, customStateHolder.getSourceVid());
						if (sourceItem instanceof BackupObject && ((BackupObject) sourceItem).getSourceType() != null)
							sourceType = AbstractPluginBackupObject.SOURCE_TYPE.valueOf(((BackupObject) sourceItem).getSourceType().name());
					}
					// Cleanup runs under the system account, and the listener reports progress
					// against the holder's own source object.
					BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
					JobSessionListenerImpl jobSessionListener = new JobSessionListenerImpl(this.alerter, this.runAsService, this.gr, customStateHolder.getSourceObject(), accountInfo);
					CleanupJobRequest request = new CleanupJobRequest(pluginJobType, sourceType, customStateHolder.getCustomState(), hostInfo);
					request.setJobSessionListener(jobSessionListener);
					jobService.cleanup(request);
				}
			} catch (PluginServiceException | GenericException e) {
				this.alerter.error(e);
			}
		}
	}

	/**
	 * Pairs each object with its current state array when the task is built, so later
	 * setCustomState calls do not change what is sent. A single hypervisor type drives both the
	 * plugin and integration lookups, and there is no backup-removal filter here.
	 */
	private TaskClosure createCustomStatesRemovalTaskFor(Job.TYPE jobType, CommonConstants.HvType hvType, List<? extends SourceObject> sourceObjects, Job.TARGET_STORAGE_TYPE targetStorageType) {
		if (sourceObjects.isEmpty())
			return null;
		List<Pair<SourceObject, byte[]>> customStates = new ArrayList<>(sourceObjects.size());
		for (SourceObject sourceObject : sourceObjects)
			customStates.add(new ImmutablePair<>(sourceObject, sourceObject.getCustomState()));
		// The factory argument is unused; plugin services are reached through injected fields.
		return factory -> {
					PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(this.alerter, this.alerterDump);
					Map<PluginConstants.PLUGIN_TYPE, com.company.product.api.plugin.features.job.JobService> pluginTypeJobServiceMap = new HashMap<>(4);
					for (Pair<SourceObject, byte[]> customState : customStates) {
						try {
							PluginConstants.PLUGIN_TYPE pluginType = PluginDtoHelperService.toPluginType(hvType);
							com.company.product.api.plugin.features.job.JobService jobService = pluginTypeJobServiceMap.get(pluginType);
							if (jobService == null) {
								Plugin plugin = this.pluginService.createPluginInstance(pluginType, pluginLogService);
								if (plugin instanceof SupportsJobExecution) {
									jobService = ((SupportsJobExecution) plugin).getJobService();
									pluginTypeJobServiceMap.put(pluginType, jobService);
								}
							}
							if (jobService != null) {
								PluginConstants.JOB_TYPE pluginJobType = PluginDtoHelperService.toPluginType(jobType, targetStorageType);
								HostInfo hostInfo = null;
								try {
									HypervisorDiscoveryIntegration integration = this.integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).get(hvType);
									hostInfo = integration.getHostInfoByVid(customState.getOne().getSourceVid());
								} catch (Exception e) {
									this.alerter.error(e);
								}
								AbstractPluginBackupObject.SOURCE_TYPE sourceType = null;
								if (PluginConstants.JOB_TYPE.BACKUP_COPY.equals(pluginJobType)) {
									Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(this.gr, customState.getOne().getSourceVid());
									if (sourceItem instanceof BackupObject && ((BackupObject) sourceItem).getSourceType() != null)
										sourceType = AbstractPluginBackupObject.SOURCE_TYPE.valueOf(((BackupObject) sourceItem).getSourceType().name());
								}
								// Unlike the job variant, the request is built before the account
								// and listener, but the same values reach cleanup.
								CleanupJobRequest request = new CleanupJobRequest(pluginJobType, sourceType, customState.getTwo(), hostInfo);
								BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
								JobSessionListenerImpl jobSessionListener = new JobSessionListenerImpl(this.alerter, this.runAsService, this.gr, customState.getOne(), accountInfo);
								request.setJobSessionListener(jobSessionListener);
								jobService.cleanup(request);
							}
						} catch (PluginServiceException | GenericException e) {
							this.alerter.error(e);
						}
					}
				}

		;
	}

	/**
	 * Returns at once if the object has no state. The task can still be null when the object has a
	 * backup-removal time, and then nothing is queued.
	 */
	public void cleanupCustomState(Job job, SourceObject sourceObject) {
		if (sourceObject.getCustomState() == null)
			return;
		TaskClosure removeCustomStateTask = createRemovalTaskForJobCustomStates(job, CollectionUtils.arl(new SourceObject[]{sourceObject}));
		if (removeCustomStateTask != null) {
			String taskName = Lang.get("services.job.task.jo.custom.state.removal", new Object[]{job.getName()});
			// Queued under the system account with a localized name that includes the job name.
			this.taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), removeCustomStateTask);
		}
	}

	/**
	 * Reattaches first so the null check sees the stored state, not that of a possibly stale
	 * instance.
	 */
	public void cleanupCustomState(SiteRecoveryAction action, SourceObject actionObject) throws JobServiceException {
		actionObject = this.gr.reattach(actionObject);
		if (actionObject.getCustomState() == null)
			return;
		cleanupCustomState(action, CollectionUtils.arl(new SourceObject[]{actionObject}));
	}

	/**
	 * The job type is fixed to REPLICATION and the hypervisor type comes from the action; an empty
	 * list queues nothing.
	 */
	public void cleanupCustomState(SiteRecoveryAction action, List<? extends SourceObject> actionObjects) {
		Job job = this.gr.reattach(action.getJob());
		TaskClosure removeCustomStateTask = createRemovalTaskForJobCustomStates(Job.TYPE.REPLICATION, action.getHvType(), actionObjects, job.getTargetStorageType());
		if (removeCustomStateTask != null) {
			String taskName = Lang.get("services.job.task.ao.custom.state.removal", new Object[]{action.getName(), job.getName()});
			this.taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), removeCustomStateTask);
		}
	}

	/**
	 * When includedChild is set, child target VIDs are added before their parent's, so a parent
	 * with target x and child y gives [y, x]. Empty or null VIDs are skipped, duplicates are kept,
	 * and a non-empty invalid VID throws FeatureNotSupportedException, which is wrapped in
	 * JobServiceException.
	 */
	public List<String> collectVidList(Job job, boolean includedChild) throws JobServiceException {
		try {
			List<String> candidateVidSet = new ArrayList<>();
			for (JobObject jo : job.getObjects()) {
				if (includedChild && jo.getChildren() != null && !jo.getChildren().isEmpty())
					for (ChildJobObject childJobObject : jo.getChildren()) {
						String childTargetVid = childJobObject.getTargetVid();
						if (ValidationUtils.isValidVid(childTargetVid)) {
							candidateVidSet.add(childTargetVid);
							// Moves on to the next child; the non-empty check below only runs for
							// invalid VIDs.
							continue;
						}
						if (!StringUtils.isEmpty(childTargetVid))
							throw new FeatureNotSupportedException("Non-empty non-VID is not supported: " + childTargetVid);
					}
				String targetVid = jo.getTargetVid();
				if (ValidationUtils.isValidVid(targetVid)) {
					candidateVidSet.add(targetVid);
					continue;
				}
				if (!StringUtils.isEmpty(targetVid))
					throw new FeatureNotSupportedException("Non-empty non-VID is not supported: " + targetVid);
			}
			return candidateVidSet;
		} catch (Throwable t) {
			throw new JobServiceException(t);
		}
	}

	/**
	 * Asks which VIDs are used by any other job (this job excluded, filter ALL), removes them from
	 * vidList in place and logs the blocked VIDs, the blocking jobs and the remaining VIDs; the
	 * notice is logged even when nothing was blocked.
	 */
	private void filterVidList(Job job, List<String> vidList) throws JobServiceException {
		try {
			GetDependentJobsRequest request = (new GetDependentJobsRequest()).setVidList(vidList).setExcludeJob(job).setFilter(Job.FILTER_TYPE.ALL);
			GetDependentJobsResponse response = this.getDependentJobsOperation.run(request);
			vidList.removeAll(response.getBlockingVidList());
			this.alerter.l7info(Options.prefixedBy(new Identifiable[]{job}), "services.job.remove.will.skip", new Object[]{RenderingUtils.prettyEmpty(StringUtils.join(response.getBlockingVidList(), ",")), RenderingUtils.prettyEmpty(StringUtils.join(response.getBlockingJobs(), ",")), RenderingUtils.prettyEmpty(StringUtils.join(vidList, ","))});
		} catch (Throwable t) {
			throw new JobServiceException(t);
		}
	}

	/**
	 * VIDs that resolve to no inventory item are dropped silently, and the set collapses equal
	 * items; null is returned if nothing resolves. The job type then picks backup removal or VM
	 * destruction, and types not listed throw.
	 */
	private TaskClosure createRemovalTaskFor(Job.TYPE jobType, Collection<String> vidList, Job.TARGET_STORAGE_TYPE targetStorageType, BackupObject.REMOVE_ACTION removeAction) {
		Set<Identifiable> candidateList = new HashSet<>(10);
		for (String vid : vidList) {
			Identifiable targetItem = (Identifiable) InventoryUtils.get(this.gr, vid);
			if (targetItem != null)
				candidateList.add(targetItem);
		}
		if (candidateList.isEmpty())
			return null;
		TaskClosure taskClosure = null;
		switch (jobType) {
			case BACKUP:
			case BACKUP_COPY:
			case RECOVERY_BACKUPS_FROM_TAPE:
			case FILE_LEVEL:
				taskClosure = createBackupRemoveTask(candidateList, removeAction);
				return taskClosure;
			case RECOVERY_VMS_FROM_TAPE:
				// Tape VM recovery onto disk produced backups, so those are removed as backups;
				// otherwise the targets are VMs.
				if (Job.TARGET_STORAGE_TYPE.DISK == targetStorageType) {
					taskClosure = createBackupRemoveTask(candidateList, removeAction);
					return taskClosure;
				}
				taskClosure = createVmRemoveTask(candidateList);
				return taskClosure;
			case RECOVERY_VMS:
			case REPLICATION:
			case REPLICA_FAILOVER:
			case REPLICA_FAILBACK:
			case REAL_TIME_REPLICATION:
			case REAL_TIME_REPLICA_FAILOVER:
				taskClosure = createVmRemoveTask(candidateList);
				return taskClosure;
			// The candidate set is never empty by this point, so FLASH_BOOT always throws here.
			case FLASH_BOOT:
				if (!candidateList.isEmpty())
					throw new FeatureNotSupportedException("cannot remove target VMs for job type " + jobType);
				return taskClosure;
		}
		throw new FeatureNotSupportedException("cannot remove target items for job type " + jobType);
	}

	/**
	 * Each item is treated as a BackupObject and removed with destroy set, a volatile object
	 * created on failure and synchronous execution. A failed removal is logged and the loop
	 * continues. BackupService is looked up from the factory when the task runs.
	 */
	private TaskClosure createBackupRemoveTask(Collection<Identifiable> candidates, BackupObject.REMOVE_ACTION removeAction) {
		return candidates.isEmpty() ? null : (factory -> {
					BackupService bean = factory.getBean(BackupService.class);
					Iterator<Identifiable> iterator = candidates.iterator();
					while (iterator.hasNext()) {
						Identifiable item = iterator.next();
						RemoveBackupObjectRequest request = (new RemoveBackupObjectRequest(removeAction)).setBo((BackupObject) item).setDestroy(true);
						request.setCreateVolatileObjectOnFailure(true);
						request.setAsync(false);
						try {
							bean.removeBackupObject(request);
						} catch (Throwable t) {
							this.alerter.error(t);
						}
					}
				}
		);
	}

	/**
	 * Each item is destroyed as a SourceItem, with a volatile object recorded on failure;
	 * hypervisor errors, including a VM that is still running, are logged and the next item is
	 * tried.
	 */
	private TaskClosure createVmRemoveTask(Collection<Identifiable> candidates) {
		return candidates.isEmpty() ? null : (factory -> {
					Iterator<Identifiable> iterator = candidates.iterator();
					while (iterator.hasNext()) {
						Identifiable item = iterator.next();
						try {
							DestroyVirtualMachineRequest request = new DestroyVirtualMachineRequest((SourceItem) item);
							request.setCreateVolatileObjectOnFailure(true);
							this.hypervisorDiscoveryService.destroyVirtualMachine(request);
						} catch (HypervisorDiscoveryServiceException | HypervisorVmIsRunningException e) {
							this.alerter.error(e);
						}
					}
				}
		);
	}

	/**
	 * A null naming type or ASIS keeps the source name. APPEND_AFTER adds the suffix setting for
	 * recovery or replication job types, so with suffix -r the name web01 becomes web01-r, and a
	 * null suffix adds nothing. Other job types throw for APPEND_AFTER.
	 */
	public String createTargetObjectName(Job.TYPE jobType, JobOptions.NAMING_TYPE namingType, String sourceName, String customName) {
		String targetObjectName;
		if (namingType == null)
			return sourceName;
		switch (namingType) {
			case ASIS:
				targetObjectName = sourceName;
				return targetObjectName;
			case APPEND_AFTER:
				String suffix;
				switch (jobType) {
					case RECOVERY_VMS_FROM_TAPE:
					case RECOVERY_VMS:
					case FLASH_BOOT:
						// The setting is read under the master system account rather than the
						// caller's account.
						suffix = (String) new RunAsClosure() {
							public <T> T execute() throws Exception {
								return (T) JobOperationUtilityService.this.settingsService.getValue("system.job.recovered.vm.suffix");
							}
						}.runAsMasterSystemNoException();
						targetObjectName = sourceName + ((suffix == null) ? "" : suffix);
						return targetObjectName;
					case REPLICATION:
					case REAL_TIME_REPLICATION:
						suffix = (String) new RunAsClosure() {
							public <T> T execute() throws Exception {
								return (T) JobOperationUtilityService.this.settingsService.getValue("system.job.replica.vm.suffix");
							}
						}.runAsMasterSystemNoException();
						targetObjectName = sourceName + ((suffix == null) ? "" : suffix);
						return targetObjectName;
				}
				throw new FeatureNotSupportedException("unsupported job type for target VM name generation: " + jobType);
		}
		// Any other naming type returns customName unchanged, which may be null.
		targetObjectName = customName;
		return targetObjectName;
	}
}
