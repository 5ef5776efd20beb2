/*
 * Keeps the source objects of a job or site recovery action in step with inventory changes. The
 * handle*Movements methods scan each source container (job, group, policy container or backup
 * repository), build new source objects for candidates not yet present, move existing objects
 * between containers, and pass the ones no longer found to handleVmMovedOutOfSlu.
 * handleModificationEvents applies per-object events such as new disks, volumes, NICs, migrated
 * replicas or removed mappings to existing objects. Positions start from the current maximum and
 * advance as items are added. Changes are persisted through the generic resolver, and log lines
 * and lazy warning alarms go through the injected alerter. Subclasses supply the entry points and
 * the per-job-type constructors.
 */
package com.company.product.services.ict.integration;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nas.discovery.core.event.EventError308;
import com.company.product.hypervisors.physical.ict.events.VmNewVolumeAddedAlarm;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.group.group.GroupService;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.ReplicaContainerMigratedAlarm;
import com.company.product.services.ict.events.ReplicaStorageMigratedAlarm;
import com.company.product.services.ict.events.SharePointNewSubSiteAddedAlarm;
import com.company.product.services.ict.events.SourceItemAutoAddedToJobAlarm;
import com.company.product.services.ict.events.SourceLuMergedAvailableAlarm;
import com.company.product.services.ict.events.VmAutoRemovedFromJobAlarm;
import com.company.product.services.ict.events.VmMappingsRemovedEvent;
import com.company.product.services.ict.events.VmMovedFromSluToSluAlarm;
import com.company.product.services.ict.events.VmMovedOutOfSluAlarm;
import com.company.product.services.ict.events.VmMovedToSluAlarm;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.events.VmNewDiskNotAddedAlarm;
import com.company.product.services.ict.events.VmNewNicAddedAlarm;
import com.company.product.services.ict.events.VmNewUnsupportedDiskAdded;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.ict.model.RemoveSourceItemModification;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.PolicyService;
import com.company.product.services.job.management.core.call.CollectObjectByPolicyRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.HasPolicyRuleGroup;
import com.company.product.services.job.management.core.model.HasSourceObjects;
import com.company.product.services.job.management.core.model.HasSourceVid;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Has no state of its own beyond the injected services, so every method works only on the parent,
 * containers and objects passed in. Subclasses implement the two entry points and the abstract
 * constructors, and may override the boolean hooks near the end.
 */
public abstract class AbstractApplyJobIctChangesOperation {

	/**
	 * Receives log lines, caught errors and lazy warning alarms. Every alarm raised here uses the
	 * ICT event source.
	 */
	@Autowired
	@Qualifier("AlerterIct")
	protected Alerter alerter;

	/**
	 * Resolves inventory vids and persists source objects and jobs through save, saveAndFlush and
	 * reattach.
	 */
	@Autowired
	protected GenericResolver gr;

	@Autowired
	protected BackupObjectService backupObjectService;

	@Autowired
	protected GroupService groupService;

	@Autowired
	protected JobService jobService;

	@Autowired
	protected IctOperationUtilityService ictOperationUtilityService;

	/**
	 * Read for two settings: whether VMs that cannot be reached are removed automatically, and the
	 * scope used to look for existing backups of new source items.
	 */
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	protected PolicyService policyService;

	@Autowired
	protected EventRenderingService eventRenderingService;

	@Autowired
	private BackupRepositoryService backupRepositoryService;

	/**
	 * Finds the JobManagementIntegration for a backup object's hypervisor type, to check which
	 * repository and storage types it supports.
	 */
	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Autowired
	protected JobOperationUtilityService jobOperationUtilityService;

	/**
	 * Entry point for a job. It receives the trigger reason and the items whose events
	 * handleModificationEvents can apply.
	 */
	abstract public void run(Job job, IctService.REASON reason, List<IctModificationItem> candidatesForModification) throws IctServiceException;

	/**
	 * Same entry point, used when the owner of the source objects is a site recovery action rather
	 * than a job.
	 */
	abstract public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> candidatesForModification) throws IctServiceException;

	/**
	 * Returns the highest position used by any source object or container, or 0 when both lists
	 * are empty. Example: objects at 3 and 7 and a container at 5 give 7. Callers increment this
	 * value before assigning it, so new items land after all existing ones.
	 */
	protected int getMaxPosition(List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects) {
		int lastPosition = 0;
		for (SourceObject sourceObject : sourceObjects) {
			if (sourceObject.getPosition() > lastPosition) {
				lastPosition = sourceObject.getPosition();
			}
		}

		for (SourceContainer sourceContainer : sourceContainers) {
			if (sourceContainer.getPosition() > lastPosition) {
				lastPosition = sourceContainer.getPosition();
			}
		}

		return lastPosition;
	}

	/**
	 * Gathers the target items of the backup or replication jobs reachable from parent. A job
	 * parent yields only itself. A group parent yields its own jobs and those of its sub-groups,
	 * fetched with the recursive flag set. Any other parent throws FeatureNotSupportedException.
	 * excludedJob must be non-null because its id is compared to each job.
	 */
	protected Collection<Identifiable> collectJobGroupTargetItems(Identifiable parent, Job excludedJob,
			List<String> excludedVidList, boolean isBackup, boolean isRealtimeReplication) throws Exception {
		List<Identifiable> targetItems = new ArrayList<Identifiable>();

		List<Job.TYPE> effectedJobTypes = new ArrayList<Job.TYPE>(1);
		// With isBackup set, the three backup-like types are accepted and isRealtimeReplication is
		// ignored. Otherwise exactly one replication type is accepted.
		if (isBackup) {
			effectedJobTypes.add(Job.TYPE.BACKUP);
			effectedJobTypes.add(Job.TYPE.BACKUP_COPY);
			effectedJobTypes.add(Job.TYPE.FILE_LEVEL);
		} else {
			if (isRealtimeReplication) {
				effectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICATION);
			} else {
				effectedJobTypes.add(Job.TYPE.REPLICATION);
			}
		}

		List<Job> jobs;
		if (parent instanceof Job) {
			jobs = CollectionUtils.arl((Job)parent);
		}
		else if (parent instanceof Group) {
			List<Group> groups = groupService.getByGroup((Group)parent, true);
			// Excluded sub-groups are dropped first. The parent is appended afterwards, so the
			// parent group's own jobs are always fetched, even when its vid is in the exclusion
			// list.
			groups.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
			groups.add((Group)parent); // add self anyway
			jobs = jobService.getByGroup(groups);
		}
		else {
			throw new FeatureNotSupportedException();
		}

		for (Job job : jobs) {
			if (effectedJobTypes.contains(job.getType()) == false) { // only adds/remove source items from backup/replication job
				continue;
			}

			// Skips the job being updated, so its own targets are never offered back to it as
			// sources.
			if (excludedJob.getId().equals(job.getId())) {
				continue;
			}

			if (excludedVidList.contains(InventoryTypeService.toVid(job))) {
				continue;
			}

			targetItems.addAll(jobService.collectTargetItemsFromJob(job, isBackup));
		}

		return targetItems;
	}

	// handle a source container with action wants to remove source item from it
	// child source objects are never removed here.
	protected void handleSourceItemRemoved(Identifiable sourceObjectParent, SourceObject sourceObject, RemoveSourceItemModification modification) throws Exception {
		if (sourceObject instanceof ChildJobObject) { // ignore remove any child source object
			return;
		}

		Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);

		alerter.l7warn(logPrefixOptions, "services.ict.so.remove",
				new Object[]{modification.getName(), modification.getVid(), modification.getCause()});

		// delete it from container
		removeSourceObjectFromParent(sourceObjectParent, sourceObject);
	}

	/**
	 * Picks the removal call by parent type: job, site recovery action, or parent source object
	 * for child objects. A parent of any other type is left unchanged and no error is raised.
	 */
	protected void removeSourceObjectFromParent(Identifiable sourceObjectParent, SourceObject sourceObject) throws Exception {
		if (sourceObjectParent instanceof Job) {
			jobService.removeJobObjectFromJob(sourceObject);
		}
		else if (sourceObjectParent instanceof SiteRecoveryAction) {
			SiteRecoveryAction action = (SiteRecoveryAction)sourceObjectParent;
			jobService.removeSourceObjectFromSiteRecoveryAction(action, sourceObject);
		}
		else if (sourceObjectParent instanceof SourceObject) {
			jobService.removeChildSourceObjectFromSourceObject((SourceObject)sourceObjectParent, sourceObject);
		}
	}

	/**
	 * Matches the mappings to drop by component mapping id, not by vid, so only the exact mapping
	 * rows listed in the event are removed. The caller saves the object afterwards.
	 */
	private void handleVmMappingsRemoved(SourceObject sourceObject, VmMappingsRemovedEvent event) {
		Set<Long> removedIds = new HashSet<Long>();
		for (ComponentMapping cm : event.getMappings()) {
			removedIds.add(cm.getId());
		}

		sourceObject.getComponentMappings().removeIf(cm -> removedIds.contains(cm.getId()));
	}

	// handle those source objects existing in job but not in inventory now. we need to check if they still can be found by its vm name in inventory
	// this happen when user deleted vm from inventory but readd it again from another SourceLu.
	protected void handleVmMovedOutOfSlu(Identifiable sourceParent, List<? extends SourceObject> sourceObjects) throws Exception {

		// by default, we should not remove the VM from the job if its new SLU is not supported by job or
		// policy refuses it, UNLESS this is explicitly requested in settings.
		// Otherwise, if VM temporarily leaves inventory and returns it again,
		// job will loose the VM.
		boolean autoRemoveNotFound = settingsService.getBooleanValue("system.job.auto.remove.inaccessible.vm", false);

		// The job is resolved once. It is only attached to alarms, so a site recovery parent still
		// reports against the job that getJob returns.
		Job job = ictOperationUtilityService.getJob(sourceParent);
		Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);

		for (SourceObject sourceObject : sourceObjects) {
			SourceContainer parentContainer = sourceObject.getParentContainer();
			// An object without a container has already been detached, either by an earlier pass
			// or by the reset branch below, so it is not processed again.
			if (parentContainer == null) {
				continue;
			}

			String sourceLuVid = parentContainer.getSourceVid();
			String sourceVid = sourceObject.getSourceVid();

			// Either lookup can return null when the item has left the inventory. Log arguments
			// then fall back to the raw vid, and the alarms that need the VM are not raised.
			Identifiable sourceLu = (Identifiable) InventoryUtils.get(this.gr, sourceLuVid);
			Identifiable sourceVm = (Identifiable) InventoryUtils.get(this.gr, sourceVid);

			// Objects from a policy container are always removed, whatever the setting, because
			// the policy no longer matches them. A failed removal is logged and does not stop the
			// loop. The alarm is raised only when the VM still exists.
			if (isPolicyContainer(sourceLuVid)) {
				try {
					alerter.l7info(logPrefixOptions, "services.ict.so.remove.vm.policy.rule.not.match",
							new Object[] { sourceVm != null ? sourceVm.getName() : sourceVid, sourceVid });
					removeSourceObjectFromParent(sourceParent, sourceObject);
				}
				catch (Exception e) {
					alerter.error(e);
				}

				if (sourceVm != null) {
					alerter.alarmWarningLazy(
							EventConstants.SOURCE.ICT,
				            new VmAutoRemovedFromJobAlarm(job, sourceVm, eventRenderingService.describe(
				            		EventConstants.ACTIVITY.NONE, InventoryTypeService.getTypeInfoFromInstance(sourceVm).getHvType())));
				}

			} else if (autoRemoveNotFound) {
				try {
					alerter.l7info(logPrefixOptions, "services.ict.so.vm.move.out",
							new Object[] { sourceVm != null ? sourceVm.getName() : sourceVid, sourceVid });
					removeSourceObjectFromParent(sourceParent, sourceObject);
				}
				catch (Exception e) {
					alerter.error(e);
				}
			} else {
				// Default case: the object stays in the job but loses its container. A later pass
				// can then re-home it through
				// handleExistingSourceObjectMoveToAnotherSourceContainer.
				alerter.l7info(logPrefixOptions,
						"services.ict.so.vm.reset.container",
						new Object[]{
								sourceVm != null ? sourceVm.getName() : sourceVid, sourceVid,
								sourceLu != null ? sourceLu.getName() : sourceLuVid, sourceLuVid
						});

				sourceObject.setParentContainer(null);
				gr.save(sourceObject);

				if (sourceVm != null) {
					alerter.alarmWarningLazy(
							EventConstants.SOURCE.ICT,
				            new VmMovedOutOfSluAlarm(job, sourceVm, sourceLu, InventoryTypeService.getTypeInfoFromVid(sourceLuVid), eventRenderingService.describe(
				            		EventConstants.ACTIVITY.NONE, InventoryTypeService.getTypeInfoFromInstance(sourceVm).getHvType(), InventoryTypeService.toVid(sourceVm))));
				}
			}
		}
	}

	/**
	 * Returns false for a null object, which tells the caller to build a new object instead. For
	 * an existing object it raises a from-container-to-container alarm when the object had a
	 * container, or a moved-to-container alarm when it had been detached. It then re-parents the
	 * object, gives it newPosition, saves it and returns true so the caller consumes that
	 * position.
	 */
	protected boolean handleExistingSourceObjectMoveToAnotherSourceContainer(@N SourceObject existingSourceObject, Identifiable sourceParent,
			Identifiable sourceObjectItem, Identifiable newSourceLu, SourceContainer newSourceContainer, Integer newPosition) throws Exception {
		if (existingSourceObject != null) {
			Job job = ictOperationUtilityService.getJob(sourceParent);
			if (existingSourceObject.getParentContainer() != null) { // move from an old source lu
				// getExisting is used here, so the old container's inventory item is expected to
				// still resolve.
				Identifiable oldSourceLu = (Identifiable) InventoryUtils.getExisting(gr, existingSourceObject.getParentContainer().getSourceVid());

				alerter.alarmWarningLazy(
						EventConstants.SOURCE.ICT,
			            new VmMovedFromSluToSluAlarm(job, sourceObjectItem, oldSourceLu, newSourceLu, eventRenderingService.describe(
										EventConstants.ACTIVITY.NONE, InventoryTypeService.getTypeInfoFromInstance(sourceObjectItem).getHvType(), InventoryTypeService.toVid(sourceObjectItem))));
			}
			else { // move out of invalid source lu
				alerter.alarmWarningLazy(
						EventConstants.SOURCE.ICT,
			            new VmMovedToSluAlarm(job, sourceObjectItem, newSourceLu, eventRenderingService.describe(
			            				EventConstants.ACTIVITY.NONE, InventoryTypeService.getTypeInfoFromInstance(sourceObjectItem).getHvType(), InventoryTypeService.toVid(sourceObjectItem))));
			}

			// moved to this source lu
			existingSourceObject.setParentContainer(newSourceContainer).setPosition(newPosition);
			gr.save(existingSourceObject);
			return true;
		}

		return false;
	}

	// scenario 1: A is source LU, B is source LU, C is source LU. B is under C, A is under B then A should be merged to actually C
	// scenario 2: A is source LU, B is source LU, B is under A, and A is removed from inventory, then B should be moved to under A's parent, say, D
	protected void handleSourceLuMoveUnderAnotherSourceLu(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects) throws Exception {

		// get list of <containerChild, containerParent> pairs
		Map<Long, SourceContainer> newOrder = new HashMap<>(2);
		for (SourceContainer psOuter : sourceContainers) {
			Hierarchical currentTarget = (Hierarchical) InventoryUtils.get(gr, psOuter.getSourceVid());
			if (currentTarget == null) {
				// An unresolved container is neither a parent nor a child here. Its objects are
				// left for the later moved-out handling.
				continue; // this will be processed by handleVmMovedOutOfSlu
			}

			for (SourceContainer psInner : sourceContainers) {
				Hierarchical checkedTarget = (Hierarchical) InventoryUtils.get(gr, psInner.getSourceVid());
				// Comparison is by reference, which skips pairing a container with itself. A later
				// put for the same inner id overwrites an earlier one, which is harmless because
				// the chain walk below reaches the top either way.
				if (checkedTarget == null || checkedTarget == currentTarget) {
					continue;
				}

				// update specified container parent (looking from another container)
				if (CommonUtils.isParentOf(currentTarget, checkedTarget)) {
					newOrder.put(psInner.getId(), psOuter);
				}
			}
		}

		if (newOrder.isEmpty() == false) {
			Job job = ictOperationUtilityService.getJob(sourceParent);
			Iterator<? extends SourceContainer> iterator = sourceContainers.iterator();
			while (iterator.hasNext()) {
				SourceContainer ps = iterator.next();

				if (newOrder.containsKey(ps.getId()) == false) {
					continue;
				}

				// if new currentTarget has new parent by him
				SourceContainer replacementItem = newOrder.get(ps.getId());
				// Follows the parent links until a container is found that has no ancestor among
				// the list, so nesting of any depth ends at the outermost container.
				while (newOrder.containsKey(replacementItem.getId())) {
					replacementItem = newOrder.get(replacementItem.getId());
				}

				alerter.alarmWarningLazy(
						EventConstants.SOURCE.ICT,
						new SourceLuMergedAvailableAlarm(job, (Identifiable) InventoryUtils.getExisting(gr, ps.getSourceVid()), (Identifiable) InventoryUtils.getExisting(gr, replacementItem.getSourceVid())));

				for (SourceObject so : sourceObjects) {
					// Objects without a container are skipped. The others are moved only when they
					// belong to the container being merged.
					if ((so.getParentContainer() != null) && so.isSameParent(ps)) {
						so.setParentContainer(replacementItem);
						gr.save(so);
					}
				}

				// Removes the merged container through the iterator, which changes the caller's
				// list. Later steps in handleJobGroupItemsMovements copy that list, so they no
				// longer see merged containers.
				iterator.remove();
			}
		}
	}

	/**
	 * Returns true only for a non-empty name ending with the exact suffix. Null and empty names
	 * give false.
	 */
	protected boolean isVmTempForScreenshotVerification(String vmName) {
		if (vmName == null || vmName.isEmpty())
			return false;

		return vmName.endsWith("-recovered-only-for-sv");
	}

	/**
	 * Adds backup objects found in policy containers or backup repository containers that the
	 * parent does not yet hold. Other container types are skipped. Candidates are dropped when
	 * excluded, already present under this container, used as a target, inaccessible, or when
	 * their encryption password state is NOT_AVAILABLE. The job is flushed once at the end.
	 */
	@SuppressWarnings("unchecked")
	private void handleRepositoryItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects, List<String> excludedVidList)throws Exception {
		// Example of the position count: with a maximum of 4, the first added item gets 5 and
		// lastPosition becomes 6 after the add. A candidate that fails construction or a skip rule
		// still uses up one number.
		int lastPosition = this.getMaxPosition(sourceContainers, sourceObjects);

		Job job = ictOperationUtilityService.getJob(sourceParent);

		Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);
		Set<String> targetVidSet = this.getTargetVidSet(sourceObjects);

		for (SourceContainer sourceContainer : sourceContainers) {
			TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
			if (isPolicyContainer(sourceContainer.getSourceVid()) == false &&
					sourceLuTypeInfo.getType() != ResourceConstants.TYPE.BACKUP_REPOSITORY) {
				continue;
			}

			Identifiable sourceLu = (Identifiable) InventoryUtils.get(this.gr, sourceContainer.getSourceVid());
			if (sourceLu == null) {
				alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", new Object[] { sourceContainer.getSourceVid() });
				continue;
			}

			Collection<BackupObject> boList;
			if (isPolicyContainer(sourceContainer.getSourceVid())) {
				boList = collectObjectsByPolicyRuleGroup(sourceParent);
			} else {
				boList = backupObjectService.getByRepository((BackupRepository)sourceLu, null, true);
			}

			// some types of job should filter out some source items.
			boList = (Collection<BackupObject>) filterSourceItemsByJob(boList, job);

			// Scoped to this container only. A backup object held under a different container is
			// therefore not treated as present here.
			Map<String, ? extends SourceObject> currentLuSourceVidSet = this.getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);
			for (BackupObject backupObject : boList) {
				String sourceVid = InventoryTypeService.toVid(backupObject);

				if (excludedVidList.contains(sourceVid)) {
					continue;
				}

				if (currentLuSourceVidSet.containsKey(sourceVid)) {
					continue;
				}

				// check if this VM is being use as target
				if (isBeingUsedAsTarget(sourceVid, targetVidSet, logPrefixOptions, backupObject.getName())) {
					continue;
				}

				// check backup object inaccessible
				if (backupObject.isAccessible() == false) {
					alerter.l7info(logPrefixOptions, "services.job.ict.bo.cannot.add", new Object[] {backupObject.getName(), sourceLu.getName() });
					continue;
				}

				CheckEncryptionStateResponse response = backupObjectService.getBackupObjectEncryptionState(backupObject);
				// The second element of the returned pair is the password state. Objects whose
				// password is not available are skipped without any log line.
				if (RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_AVAILABLE.equals(response.getEncryptionState().getTwo())) {
					continue;
				}

				lastPosition++;

				SourceObject sourceObject = constructSourceObject(sourceParent, sourceContainer, sourceLu, backupObject, lastPosition, logPrefixOptions);
				// The object is added only when it was built and none of the three skip hooks
				// refuse it. In the base class only the SaaS repository hook can refuse.
				if (sourceObject != null &&
						(!isSkipAddSourceVmTemplateToParent(sourceObject, job)
								&& !isSkipAddSourceVmDiscoveredByProxyInSiteRecovery(sourceParent, sourceObject)
								&& !isSkipAddSourceVmToParentHasSaasRepository(sourceContainer))) {
					addSourceObjectToParent(sourceParent, sourceObject);

					lastPosition++;

					// add to source lu done
					alerter.alarmWarningLazy(
							EventConstants.SOURCE.ICT,
				            new SourceItemAutoAddedToJobAlarm(job, backupObject, eventRenderingService.describe(
				            		EventConstants.ACTIVITY.NONE, backupObject.getHvType(), InventoryTypeService.toVid(backupObject))));

				}
			}
		}

		// One flush covers all objects added in every container.
		gr.saveAndFlush(job);
	}

	/**
	 * Chooses the constructor from the candidate class, the parent class and the job type. It
	 * returns null for inaccessible candidates, for a hypervisor type that differs from the job's
	 * or action's, and for a VM whose failover state does not suit the operation. Any combination
	 * not listed throws FeatureNotSupportedException, which ends the whole movement pass.
	 */
	private SourceObject constructSourceObject(Identifiable sourceParent, SourceContainer sourceContainer, Identifiable sourceLu, Identifiable candidate, int position,
			Options logPrefixOptions) throws Exception {

		SourceObject sourceObject = null;
		String sourceVid = InventoryTypeService.toVid(candidate);
		if (candidate instanceof BackupObject) {
			BackupObject backupObject = (BackupObject) candidate;

			// check backup object inaccessible
			if (backupObject.isAccessible() == false) {
				alerter.l7info(logPrefixOptions, "services.job.ict.bo.cannot.add", new Object[] {backupObject.getName(), sourceLu.getName() });
				return null;
			}

			if (sourceParent instanceof Job) {
				Job job = (Job)sourceParent;
				switch (job.getType()) {
				// Backup copy and tape-recovery-of-backups jobs copy the whole backup object. The
				// target is fixed by the container, so no target name needs to be generated.
				case BACKUP_COPY:
				case RECOVERY_BACKUPS_FROM_TAPE:
					sourceObject = constructSourceObjectForWholeBackup(sourceParent, sourceContainer, backupObject, position);
					break;
				case RECOVERY_VMS:
					if (job.getHvType() == backupObject.getHvType()) {
						// The target name comes from jobOperationUtilityService, using the job
						// type, the job's naming option and the backup object's name.
						sourceObject = constructSourceObjectForRecovery(sourceParent, sourceContainer, sourceVid, position,
								jobOperationUtilityService.createTargetObjectName(Job.TYPE.RECOVERY_VMS,
										job.getJobOptions().getNamingType(), backupObject.getName(), null),
								backupObject);
					}
					break;
				case RECOVERY_VMS_FROM_TAPE:
					if (job.getHvType() == backupObject.getHvType()) {
						sourceObject = constructSourceObjectForRecovery(sourceParent, sourceContainer, sourceVid, position,
								jobOperationUtilityService.createTargetObjectName(Job.TYPE.RECOVERY_VMS_FROM_TAPE,
										job.getJobOptions().getNamingType(), backupObject.getName(), null),
								backupObject);
					}
					break;
				case REPLICATION:
					if (job.getHvType() == backupObject.getHvType()) {
						sourceObject = constructSourceObjectForReplicationFromBackup(sourceParent, sourceContainer, sourceVid, position,
								jobOperationUtilityService.createTargetObjectName(
										Job.TYPE.REPLICATION, job.getJobOptions().getNamingType(), backupObject.getName(), null),
								backupObject);
					}
					break;
				case FLASH_BOOT:
					if (job.getHvType() == backupObject.getHvType()) {
						sourceObject = constructSourceObjectForFlashBoot(sourceParent, sourceContainer, sourceVid, position,
								jobOperationUtilityService.createTargetObjectName(
										Job.TYPE.FLASH_BOOT, job.getJobOptions().getNamingType(), backupObject.getName(), null),
								backupObject);
					}
					break;
				default:
					throw new FeatureNotSupportedException();
				}
			} else {
				throw new FeatureNotSupportedException();
			}
		} else if (candidate instanceof VirtualMachine) {
			VirtualMachine vm = (VirtualMachine) candidate;

			// check vm inaccessible
			if (vm.isAccessible() == false) {
				alerter.l7info(logPrefixOptions, "services.job.ict.cannot.add2",
						new Object[] {vm.getName(), sourceLu.getName() });
				return null;
			}

			if (sourceParent instanceof Job) {
				Job job = (Job)sourceParent;

				switch (job.getType()) {
				case REPLICA_FAILOVER:
				case REAL_TIME_REPLICA_FAILOVER:
					// Failover accepts only VMs not already in FAILOVER state. Failback below
					// accepts only VMs in that state, so a VM qualifies for exactly one of the
					// two.
					if (VirtualMachine.REPLICATION_STATE.FAILOVER.equals(vm.getReplicationState()) == false &&
							job.getHvType() == vm.getHvType()) {
						sourceObject = constructSourceObjectForFailover(sourceParent, sourceContainer, sourceVid, position, vm.getName(), vm);
					}

					break;
				case REPLICA_FAILBACK:
					if (VirtualMachine.REPLICATION_STATE.FAILOVER.equals(vm.getReplicationState()) &&
							job.getHvType() == vm.getHvType()) {
						sourceObject = constructSourceObjectForFailback(sourceParent, sourceContainer, sourceVid, position, vm.getName(), vm);
					}

					break;
				default:
					throw new FeatureNotSupportedException();
				}
			} else if (sourceParent instanceof SiteRecoveryAction) {
				SiteRecoveryAction action = (SiteRecoveryAction)sourceParent;
				// Site recovery actions follow the same failover and failback rules, keyed on the
				// action's kind and hypervisor type. Any other action kind throws.
				if (SiteRecoveryActionUtils.isFailoverAction(action)) {
					if (VirtualMachine.REPLICATION_STATE.FAILOVER.equals(vm.getReplicationState()) == false &&
							action.getHvType() == vm.getHvType()) {
						sourceObject = constructSourceObjectForFailover(sourceParent, sourceContainer, sourceVid, position, vm.getName(), vm);
					}
				}
				else if (SiteRecoveryActionUtils.isFailbackAction(action)) {
					if (VirtualMachine.REPLICATION_STATE.FAILOVER.equals(vm.getReplicationState()) &&
							action.getHvType() == vm.getHvType()) {
						sourceObject = constructSourceObjectForFailback(sourceParent, sourceContainer, sourceVid, position, vm.getName(), vm);
					}
				}
				else {
					throw new FeatureNotSupportedException();
				}
			} else {
				throw new FeatureNotSupportedException();
			}
		} else {
			throw new FeatureNotSupportedException();
		}

		return sourceObject;
	}

	/**
	 * Builds a child object for a child backup object. Backup copy jobs get a ChildJobObject
	 * inheriting the parent's targets. Recovery jobs use the hook, which returns null in the base
	 * class. Inaccessible candidates give null, and other parents or types throw.
	 */
	private SourceObject constructChildSourceObject(Identifiable sourceParent, SourceObject sourceObject, Identifiable sourceLu, Identifiable candidate, int position, Options logPrefixOptions) {
		SourceObject childSourceObject = null;
		String childSourceVid = InventoryTypeService.toVid(candidate);
		if (candidate instanceof BackupObject) {
			BackupObject backupObject = (BackupObject) candidate;

			if (backupObject.isAccessible() == false) {
				alerter.l7info(logPrefixOptions, "services.job.ict.bo.cannot.add", new Object[] {backupObject.getName(), sourceLu.getName() });
				return null;
			}

			if (sourceParent instanceof Job) {
				Job job = (Job)sourceParent;
				switch (job.getType()) {
				case BACKUP_COPY:
					childSourceObject = constructChildSourceObjectForBackupCopy(sourceObject, candidate, position);
					break;
				case RECOVERY_VMS:
					if (job.getHvType() == backupObject.getHvType()) {
						childSourceObject = constructChildSourceObjectForRecovery(sourceParent, sourceObject, childSourceVid, position,
								jobOperationUtilityService.createTargetObjectName(Job.TYPE.RECOVERY_VMS,
										job.getJobOptions().getNamingType(), backupObject.getName(), null),
								backupObject);
					}
					break;
				default:
					throw new FeatureNotSupportedException();
				}
			} else {
				throw new FeatureNotSupportedException();
			}
		} else {
			throw new FeatureNotSupportedException();
		}

		return childSourceObject;
	}

	/**
	 * Several target fields are first cleared and then overwritten from the parent object, so the
	 * final targets are the parent's. Example: a parent with target LU L and storage S gives a
	 * child whose LU and current LU are both L and whose storage is S. No parent container is set
	 * on the child.
	 */
	private SourceObject constructChildSourceObjectForBackupCopy(SourceObject sourceObject, Identifiable candidate, int position) {
		SourceObject childSourceObject = new ChildJobObject();
		childSourceObject.setPosition(position)
		.setSourceVid(InventoryTypeService.toVid(candidate))
		.setSavepointVid(null)
		.setTargetVid(null)
		.setCustomState(null)
		.setFlags(0L)
		.setAppAwareEnabled(false)
		.setTargetLuVid(null)
		.setTargetLuCurrentVid(null)
		.setTargetName(candidate.getName())
		.setTargetCurrentName(candidate.getName())
		.setTargetVid(sourceObject.getTargetVid())
		.setTargetLuVid(sourceObject.getTargetLuVid())
		.setTargetStorageVid(sourceObject.getTargetStorageVid())
		.setTargetLuCurrentVid(sourceObject.getTargetLuVid())
		.setTargetStorageCurrentVid(sourceObject.getTargetStorageVid())
		.setAppAwareEnabled(false)
		.setExchangeLogTruncationEnabled(false)
		.setSqlLogTruncationEnabled(false)
		.setReipEnabled(false);

		return childSourceObject;
	}

	/**
	 * Only parents implementing HasSourceObjects can accept objects. Any other parent throws
	 * rather than dropping the object.
	 */
	protected void addSourceObjectToParent(Identifiable sourceObjectParent, SourceObject sourceObject) {
		if (sourceObjectParent instanceof HasSourceObjects) {
			((HasSourceObjects) sourceObjectParent).addSourceObject(sourceObject);
		} else {
			throw new FeatureNotSupportedException();
		}
	}

	/**
	 * The parent decides the concrete source object type, so callers get a type matching the job
	 * or action.
	 */
	protected SourceObject createNewSourceObject(Identifiable sourceObjectParent) {
		if (sourceObjectParent instanceof HasSourceObjects) {
			return ((HasSourceObjects) sourceObjectParent).createNewSourceObject();
		} else {
			throw new FeatureNotSupportedException();
		}
	}

	/**
	 * Convenience overload for callers that never use real-time replication.
	 */
	protected void handleJobGroupItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects,
	        List<String> excludedVidList, boolean isBackup) throws Exception {
		handleJobGroupItemsMovements(sourceParent, sourceContainers, sourceObjects,
				excludedVidList, isBackup, false);
	}

	// handle all existing sourceContainers of job
	@SuppressWarnings("unchecked")
	protected void handleJobGroupItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers,
			List<? extends SourceObject> sourceObjects, List<String> excludedVidList, boolean isBackup, boolean isRealtimeReplication) throws Exception {
		// find if source objects are located under another source objects or within same source object but different order.
		// example: A is source LU and B is source LU and A is under B, A should be moved to B.

		Job job = ictOperationUtilityService.getJob(sourceParent);
		// Log prefix options tie every message in this pass to the parent.
		Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);

		// Taken before merging. Merges only move objects between containers and keep their
		// positions, so the maximum stays valid.
		int lastPosition = this.getMaxPosition(sourceContainers, sourceObjects);

		handleSourceLuMoveUnderAnotherSourceLu(sourceParent, sourceContainers, sourceObjects);

		// mappings covers the objects of every container, keyed by source vid; for duplicate vids
		// the last object wins. sourceVidSet starts with every vid and loses each one seen as a
		// candidate. Example: objects X, Y and Z with candidates X and Z leave Y to be passed to
		// handleVmMovedOutOfSlu.
		Map<String, ? extends SourceObject> mappings = this.getSourceVidToSourceObjectMapping(sourceObjects, null);
		Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
		// Iterates over a copy because the loop removes unresolved containers from
		// sourceContainers, which would otherwise break the iteration.
		List<SourceContainer> initialSourceContainers = new ArrayList<>(sourceContainers);
		Set<String> targetVidSet = getTargetVidSet(sourceObjects);

		for (SourceContainer sourceContainer : initialSourceContainers) {
			TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
			Map<String, ? extends SourceObject> sourceVidToSourceObjectMapping = this.getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);
			// Only policy, job and group containers are scanned here. Objects under any other
			// container are taken out of sourceVidSet so that the moved-out handling leaves them
			// alone.
			if (isPolicyContainer(sourceContainer.getSourceVid()) == false &&
					sourceLuTypeInfo.getType() != ResourceConstants.TYPE.JOB &&
					sourceLuTypeInfo.getType() != ResourceConstants.TYPE.GROUP) {
				// when replication bulbs, their sourceContainerVid still exist as groupID; but job source lu type is none instead of group.
				// so we have to remove these objects from sourceVidSet to prevent being removed from job by handleVmMovedOutOfSlu() function later.
				if (sourceVidToSourceObjectMapping.isEmpty() == false) {
					sourceVidSet.removeAll(sourceVidToSourceObjectMapping.values().stream()
							.map(HasSourceVid::getSourceVid).collect(Collectors.toList()));
				}
				continue;
			}

			Identifiable sourceLu = (Identifiable) InventoryUtils.get(this.gr, sourceContainer.getSourceVid());
			// An unresolved container is dropped from the working list, and none of its objects
			// are removed here. Their vids stay in sourceVidSet unless a candidate in another
			// container matches them.
			if (sourceLu == null) {
				// we won't remove the source items from removed LU. they should not be mapped to other source lu.
				alerter.l7warn(logPrefixOptions, "services.job.ict.cannot.find.lu2",
						new Object[] { sourceContainer.getSourceVid() });

				sourceContainers.remove(sourceContainer);
				continue;
			}

			Collection<Identifiable> candidateList;
			if (isPolicyContainer(sourceContainer.getSourceVid())) {
				candidateList = collectObjectsByPolicyRuleGroup(sourceParent);
			} else {
				candidateList = collectJobGroupTargetItems(sourceLu, job, excludedVidList, isBackup, isRealtimeReplication);
			}

			// some types of job should filter out some source items.
			candidateList = (Collection<Identifiable>) filterSourceItemsByJob(candidateList, job);

			for (Identifiable candidate : candidateList) {
				String sourceVid = InventoryTypeService.toVid(candidate);
				// Removed before the checks below, so a candidate that is excluded, already
				// present or used as a target still counts as found and is not treated as gone.
				sourceVidSet.remove(sourceVid);

				if (excludedVidList.contains(sourceVid)) {
					continue;
				}

				// Already held under this very container, so nothing changes.
				if (sourceVidToSourceObjectMapping.containsKey(sourceVid)) {
					continue;
				}

				// when moving vm from one LU to another, we should not copy parent folders
				Set<String> parentVidList = new HashSet<>();
				if (Collections.disjoint(excludedVidList, parentVidList) == false) {
					continue;
				}

				// check if this VM is being use as target
				if (isBeingUsedAsTarget(sourceVid, targetVidSet, logPrefixOptions, candidate.getName())) {
					continue;
				}

				// A hit here means the item is held under another container or is detached. It is
				// moved to this container rather than duplicated.
				SourceObject existingSourceObject = mappings.get(sourceVid);
				// try to move existing mapping to another source container if available.
				if (handleExistingSourceObjectMoveToAnotherSourceContainer(existingSourceObject, job, candidate, sourceLu, sourceContainer, lastPosition + 1)) {
					lastPosition++;
					continue;
				}
				// add new mapping
				lastPosition++;

				SourceObject sourceObject = constructSourceObject(sourceParent, sourceContainer, sourceLu, candidate, lastPosition, logPrefixOptions);
				if (sourceObject != null &&
						(!isSkipAddSourceVmTemplateToParent(sourceObject, job)
								&& !isSkipAddSourceVmDiscoveredByProxyInSiteRecovery(sourceParent, sourceObject)
								&& !isSkipAddSourceVmToParentHasSaasRepository(sourceContainer))) {
					addSourceObjectToParent(sourceParent, sourceObject);

					// add to source lu done
					alerter.alarmWarningLazy(
							EventConstants.SOURCE.ICT,
				            new SourceItemAutoAddedToJobAlarm(job, candidate, eventRenderingService.describe(
				            		EventConstants.ACTIVITY.NONE, InventoryTypeService.getTypeInfoFromInstance(candidate).getHvType(), InventoryTypeService.toVid(candidate))));
				}
			}
		}

		// Every vid not seen under any scanned container goes to the moved-out handling, together
		// with its object from mappings.
		this.handleVmMovedOutOfSlu(sourceParent, CollectionUtils.collect(mappings, sourceVidSet));
		gr.saveAndFlush(job);
	}

	/**
	 * Repository discovery and backup object creation only need the repository scan. Every other
	 * reason uses the job and group scan with the backup job types.
	 */
	protected void handleRepositoryAndJobGroupItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers,
			List<? extends SourceObject> sourceObjects, List<String> excludedVidList, IctService.REASON reason) throws Exception {
		if (IctService.REASON.AFTER_REPOSITORY_DISCOVERY.equals(reason) || IctService.REASON.AFTER_CREATED_BACKUP_OBJECT.equals(reason)) {
			handleRepositoryItemsMovements(sourceParent, sourceContainers, sourceObjects, excludedVidList);
			return;
		}

		handleJobGroupItemsMovements(sourceParent, sourceContainers, sourceObjects, excludedVidList, true);
	}

	/**
	 * Always uses the job and group scan with the backup job types. The reason does not change the
	 * path.
	 */
	protected void handleTapeAndJobGroupItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers,
			List<? extends SourceObject> sourceObjects, List<String> excludedVidList, IctService.REASON reason) throws Exception {
		handleJobGroupItemsMovements(sourceParent, sourceContainers, sourceObjects, excludedVidList, true);
	}

	/**
	 * Applies each item's events in order. Before every event, the source object is reattached. If
	 * it no longer exists, for example because an earlier removal event in the same list deleted
	 * it, the event is logged and skipped. A type not handled here throws
	 * FeatureNotSupportedException and stops all remaining items.
	 */
	protected void handleModificationEvents(List<IctModificationItem> candidatesForModification) throws Exception {
		for (IctModificationItem modificationItem : candidatesForModification) {
			List<BasicEvent> modifications = modificationItem.getModificationEvents();
			Job job = ictOperationUtilityService.getJob(modificationItem.getSourceObjectParent());
			// apply changes
			for (BasicEvent modification : modifications) {
				SourceObject sourceObject = modificationItem.getSourceObject();
				// The vid is read before reattaching because the reattached reference is null when
				// the object is gone, and the log line still needs the vid.
				String sourceVid = sourceObject.getSourceVid();
				sourceObject = gr.reattach(sourceObject);

				if (sourceObject == null) {
					alerter.l7info("services.job.ict.so.removed.skip.modification.handling", new Object[] {sourceVid});
					continue;
				}

				Identifiable sourceObjectParent = modificationItem.getSourceObjectParent();
				// if it is disk added
				if (modification instanceof VmNewDiskAddedAlarm) {
					VmNewDiskAddedAlarm alarm = (VmNewDiskAddedAlarm) modification;
					if (handleVmNewDiskAdded(sourceObjectParent, sourceObject, alarm)) {
						// A remapped disk gets an info line naming the old and new disk instead of
						// the user alarm. Either way the object is saved.
						if (alarm.isRemapped() == false) {
							alerter.alarmWarningLazy( // add additional alarm to notify user that new disk added
									EventConstants.SOURCE.ICT, modification);
						}
						else {
							alerter.l7info("services.job.ict.mapping.remapped",
									new Object[]{alarm.getExistingMapping().getSourceVid(), alarm.getDiskVid()});
						}

						gr.save(sourceObject);
					}
				} else if (modification instanceof VmNewVolumeAddedAlarm) {
					// if it is volume added
					if (handleVmNewVolumeAdded(sourceObject, (VmNewVolumeAddedAlarm) modification)) { // add additional alarm to notify user that new volume added
						alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, modification);
					}
					gr.save(sourceObject);
				} else if (modification instanceof VmNewDiskNotAddedAlarm) {
					// if it is disk that can't be added to source item
					if (handleVmNewDiskNotAdded(sourceObject, (VmNewDiskNotAddedAlarm) modification)) { // add additional alarm to notify user that new disk was not added
						alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, modification);
					}
					gr.save(sourceObject);
				} else if (modification instanceof VmNewUnsupportedDiskAdded) {
					// if it is unsupported disk added
					if (handleVmNewUnsupportedDiskAdded(sourceObject, (VmNewUnsupportedDiskAdded) modification)) { // add additional alarm to notify user that unsupported disk added
						// Real-time replication jobs do not get the unsupported-disk alarm. The
						// SKIP mapping is still added and saved.
						if (job.getType() != Job.TYPE.REAL_TIME_REPLICATION)
						alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, modification);
					}
					gr.save(sourceObject);
				} else if (modification instanceof VmNewNicAddedAlarm) {
					// if it is nic added
				    	VmNewNicAddedAlarm alarm = (VmNewNicAddedAlarm) modification;
					// Only remapped NICs change the object, so only they are saved and logged.
					if (handleVmNewNicAdded(sourceObject, alarm)) {
					    if (alarm.isRemapped()) {
						    alerter.l7info("services.job.ict.mapping.remapped",
							    new Object[]{alarm.getExistingMapping().getSourceVid(), alarm.getNicVid()});
					    }

						gr.save(sourceObject);
					}
				} else if (modification instanceof SharePointNewSubSiteAddedAlarm) {
					// if it is sub site added
					SharePointNewSubSiteAddedAlarm alarm = (SharePointNewSubSiteAddedAlarm) modification;
					if (handleSharePointNewSubSiteAdded(sourceObject, alarm)) {
						alerter.alarmWarningLazy( // add additional alarm to notify user that new sub site added
								EventConstants.SOURCE.ICT, modification);
					}
					gr.save(sourceObject);
				} else if (modification instanceof ReplicaStorageMigratedAlarm) {
					ReplicaStorageMigratedAlarm alarm = (ReplicaStorageMigratedAlarm) modification;
					// In the base class the handler throws, so this branch works only in
					// subclasses that override it.
					if (handleReplicaStorageMigrated(sourceObject, alarm)) {
						alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, alarm);
						gr.save(sourceObject);
					}
				} else if (modification instanceof ReplicaContainerMigratedAlarm) {
					ReplicaContainerMigratedAlarm alarm = (ReplicaContainerMigratedAlarm) modification;
					if (handleReplicaContainerMigrated(sourceObject, alarm)) {
						alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, alarm);
						gr.save(sourceObject);
					}
				} else if (modification instanceof VmMappingsRemovedEvent) {
					// if mappings were removed
					handleVmMappingsRemoved(sourceObject, (VmMappingsRemovedEvent) modification);
					gr.save(sourceObject);
				} else if (modification instanceof RemoveSourceItemModification) {
					// Removal goes through jobService, so the object is not saved here.
					handleSourceItemRemoved(modificationItem.getSourceObjectParent(), sourceObject, (RemoveSourceItemModification) modification);
				} else {
					throw new FeatureNotSupportedException();
				}
			}
		}
	}

	/**
	 * Base behaviour for job types that cannot follow a replica storage move. Overriding it is the
	 * only way to support the event.
	 */
	protected boolean handleReplicaStorageMigrated(SourceObject sourceObject, ReplicaStorageMigratedAlarm event) {
		// not supported for this type of job
		throw new FeatureNotSupportedException();
	}

	/**
	 * Sets both the desired and the current target container to the new one and clears the custom
	 * state. Returns true, so the caller always raises the alarm and saves.
	 */
	private boolean handleReplicaContainerMigrated(SourceObject sourceObject, ReplicaContainerMigratedAlarm event) {
		sourceObject
		.setTargetLuCurrentVid(event.getTargetContainerVid())
		.setTargetLuVid(event.getTargetContainerVid())
		.setCustomState(null);

		return true;
	}

	/**
	 * The identifier always comes from the newly reported disk. A remapped disk gets a mapping
	 * that reuses the existing mapping's source vid, type and targets. A new disk gets a NORMAL
	 * mapping with no target. Returns true in the base class.
	 */
	protected boolean handleVmNewDiskAdded(Identifiable sourceObjectParent, SourceObject sourceObject, VmNewDiskAddedAlarm event) throws Exception {
		String sourceIdentifier = getDiskIdentifier(event.getDiskVid());
		if (event.isRemapped()) {
			// switch mapping disk to new disk
			ComponentMapping existingMapping = event.getExistingMapping();
			sourceObject.addNewComponentMapping(existingMapping.getSourceVid(), existingMapping.getType(),
					existingMapping.getTargetVid(), existingMapping.getTarget(), sourceIdentifier);
		}
		else {
			// add mapping for new disk
			sourceObject.addNewComponentMapping(event.getDiskVid(),
				ComponentMapping.MAPPING_TYPE.NORMAL, null, null, sourceIdentifier);
		}

		return true;
	}

	/**
	 * New volumes get a NORMAL mapping without a target, carrying the volume's own identifier.
	 */
	protected boolean handleVmNewVolumeAdded(SourceObject sourceObject, VmNewVolumeAddedAlarm event) {
		String sourceIdentifier = getVolumeIdentifier(event.getVolumeVid());
		sourceObject.addNewComponentMapping(event.getVolumeVid(), ComponentMapping.MAPPING_TYPE.NORMAL, null, null, sourceIdentifier);

		return true;
	}

	/**
	 * The disk is recorded with a SKIP mapping, so it is known to the object but left out of
	 * processing.
	 */
	private boolean handleVmNewDiskNotAdded(SourceObject sourceObject, VmNewDiskNotAddedAlarm event) {
		String sourceIdentifier = getDiskIdentifier(event.getDiskVid());
		sourceObject.addNewComponentMapping(event.getDiskVid(),
				ComponentMapping.MAPPING_TYPE.SKIP, null, null,
				sourceIdentifier);

		return true;
	}

	/**
	 * Recorded the same way as a disk that could not be added: a SKIP mapping with the disk's
	 * identifier.
	 */
	private boolean handleVmNewUnsupportedDiskAdded(SourceObject sourceObject, VmNewUnsupportedDiskAdded event) {
		String sourceIdentifier = getDiskIdentifier(event.getDiskVid());
		sourceObject.addNewComponentMapping(event.getDiskVid(),
				ComponentMapping.MAPPING_TYPE.SKIP, null, null,
				sourceIdentifier);

		return true;
	}

	/**
	 * Returns false for a NIC that is not remapped, which leaves the object unchanged. A remapped
	 * NIC copies the existing mapping onto the new NIC vid.
	 */
	private boolean handleVmNewNicAdded(SourceObject sourceObject, VmNewNicAddedAlarm event) {
        if (event.isRemapped() == false) {
            return false;
        }

	    ComponentMapping existingMapping = event.getExistingMapping();
	    sourceObject.addNewNicComponentMappingFromExistingComponent(event.getNicVid(), existingMapping);

	    return true;
	}

	/**
	 * Sub-sites are mapped as NORMAL with no target and no identifier.
	 */
	private boolean handleSharePointNewSubSiteAdded(SourceObject sourceObject, SharePointNewSubSiteAddedAlarm event) {
		sourceObject.addNewComponentMapping(event.getSubSiteVid(), ComponentMapping.MAPPING_TYPE.NORMAL, null, null, null);

		return true;
	}

	/**
	 * Uses getExisting, so the disk vid is expected to resolve to a VmVirtualDisk. The volume and
	 * NIC helpers below follow the same pattern.
	 */
	protected String getDiskIdentifier(String diskVid) {
		return ((VmVirtualDisk) InventoryUtils.getExisting(gr, diskVid)).getDiskIdentifier();
	}

	protected String getVolumeIdentifier(String volumeVid) {
		return ((Volume) InventoryUtils.getExisting(gr, volumeVid)).getVolumeIdentifier();
	}

	protected String getNicIdentifier(String nicVid) {
		return ((VmVirtualNic) InventoryUtils.getExisting(gr, nicVid)).getNicIdentifier();
	}

	/**
	 * With a null container every object is included. Otherwise only objects whose parent matches
	 * are included. An empty list gives an immutable empty map, so callers must not add to the
	 * result. For duplicate source vids the last object wins.
	 */
	protected Map<String, ? extends SourceObject> getSourceVidToSourceObjectMapping(List<? extends SourceObject> sourceObjects, @N SourceContainer sourceContainer) {
		if (sourceObjects.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<String, SourceObject> mappings = new HashMap<>(sourceObjects.size());
		for (SourceObject sourceObject : sourceObjects) {
			if (sourceContainer != null) {
				if (sourceObject.isSameParent(sourceContainer) == false) {
					continue;
				}
			}

			mappings.put(sourceObject.getSourceVid(), sourceObject);
		}

		return mappings;
	}

	/**
	 * Children are keyed by source vid. A later child with the same vid replaces an earlier one.
	 */
	protected Map<String, ? extends SourceObject> getChildSourceVidToSourceObjectMapping(SourceObject sourceObject) {
		Map<String, SourceObject> mappings = new HashMap<>();
		List<? extends SourceObject> childSos = sourceObject.getChildren();
		for (SourceObject childSo : childSos) {
			mappings.put(childSo.getSourceVid(), childSo);
		}

		return mappings;
	}

	/**
	 * Collects the non-null target vids. An empty input gives an immutable empty set.
	 */
	protected Set<String> getTargetVidSet(List<? extends SourceObject> sourceObjects) {
		if (sourceObjects.isEmpty()) {
			return Collections.emptySet();
		}

		Set<String> targetVidSet = new HashSet<>(sourceObjects.size());
		for (SourceObject sourceObject : sourceObjects) {
			if (sourceObject.getTargetVid() != null) {
				targetVidSet.add(sourceObject.getTargetVid());
			}
		}
		return targetVidSet;
	}

	/**
	 * Logs the item's name and vid when it is refused, so the log explains why an item in scope
	 * was not added.
	 */
	protected boolean isBeingUsedAsTarget(String vid, Set<String> targetVidSet, Options logPrefixOptions, String itemName) {
		if (targetVidSet.contains(vid)) {
			alerter.l7info(logPrefixOptions, "services.job.ict.cannot.add.being.used.as.target",
					new Object[] { itemName, vid });
			return true;
		}

		return false;
	}

	/**
	 * Subclass constructors for each job type. They receive a position and a target name already
	 * chosen by constructSourceObject.
	 */
	abstract protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer,
			String sourceVid, int position, String targetName, BackupObject backupObject);

	/**
	 * Returns null by default, which makes constructChildSourceObject skip child backup objects
	 * for recovery jobs.
	 */
	protected SourceObject constructChildSourceObjectForRecovery(Identifiable sourceParent, SourceObject sourceObject, String childSourceVid, int position, String targetName,
			BackupObject backupObject) {
		return null;
	}

	abstract protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer,
			String sourceVid, int position, String targetName, BackupObject backupObject);

	abstract protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer,
			String sourceVid, int position, String targetName, VirtualMachine vm);

	abstract protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer,
			String sourceVid, int position, String targetName, VirtualMachine vm);

	abstract protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer,
			String sourceVid, int position, String targetName, BackupObject backupObject);

	/**
	 * Takes the container's first target vid as the storage, so that list must not be empty. When
	 * that storage is a backup repository whose repository type or data storage type is not
	 * supported for the object's source type, it raises EventError308 and returns null. Other
	 * storage types skip the check. The new object keeps the backup object's name as its target
	 * name.
	 */
	private SourceObject constructSourceObjectForWholeBackup(Identifiable sourceParent, SourceContainer sourceContainer, BackupObject sourceBackupObject,
			int position) throws Exception {
		// Make target not changed for whole backup source items:
		String targetStorageVid = sourceContainer.getTargetVid().get(0);
		StorageType targetStorage = (StorageType) InventoryUtils.getExisting(gr, targetStorageVid);
		if (targetStorage instanceof BackupRepository) {
			BackupRepository.TYPE repoType = ((BackupRepository) targetStorage).getType();
			JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(sourceBackupObject.getHvType());
			BackupObject.SOURCE_TYPE sourceType = sourceBackupObject.getSourceType();
			List<BackupRepository.TYPE> types = integration.getSupportedRepoTypes(sourceType);
			Job job = ictOperationUtilityService.getJob(sourceParent);
			BackupRepository.DATA_STORAGE_TYPE storageType = ((BackupRepository) targetStorage).getDataStorageType();
			List<BackupRepository.DATA_STORAGE_TYPE> storageTypes = integration.getSupportedStorageTypes(sourceType);
			if (types.contains(repoType) == false
					|| storageTypes.contains(storageType) == false) {
				String sourceLuVid = sourceContainer.getSourceVid();
				Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, sourceLuVid);
				// event: 308
				alerter.alarmWarningLazy(
				    EventConstants.SOURCE.ICT, new EventError308(job, sourceLu, sourceBackupObject));
				return null;
			}
		}

		return createNewSourceObject(sourceParent)
			.setParentContainer(sourceContainer)
			.setPosition(position)
			.setSourceVid(InventoryTypeService.toVid(sourceBackupObject))
			.setSavepointVid(null)
			.setTargetVid(null)
			.setCustomState(null)
			.setFlags(0L)
			.setAppAwareEnabled(false)
			.setTargetLuVid(null)
			.setTargetLuCurrentVid(null)
			.setTargetName(sourceBackupObject.getName())
			.setTargetCurrentName(sourceBackupObject.getName())
			.setTargetStorageVid(targetStorageVid)
			.setTargetStorageCurrentVid(targetStorageVid)
			.setTargetStoragePath(null)
			.setTargetStorageCurrentPath(null);
	}

	/**
	 * Overload that leaves the target pool unset.
	 */
	protected SourceObject constructSourceObjectForVm(Identifiable sourceParent, @N SourceContainer sourceContainer, String vid, int position,
			String targetName, @N String targetLuVid, @N String targetStorageVid, @N String targetPath, @N String targetNetworkVid, @N List<ComponentMapping> nicComponentMappingList,
			@N String[] diskVidList, @N String[] nicVidList, boolean appAwareEnabled, @N String targetFolderVid, @N String targetVid) {
		return constructSourceObjectForVm(sourceParent, sourceContainer, vid, position, targetName, targetLuVid, targetStorageVid, targetPath,
				targetNetworkVid, nicComponentMappingList, diskVidList, nicVidList, appAwareEnabled, targetFolderVid, targetVid, null);
	}

	/**
	 * Each desired target field and its current twin are set to the same value. The mapping list
	 * is then replaced, existing NIC mappings are copied, one mapping is added per source NIC, and
	 * one per valid disk. Volumes with skip support are added once even when several disks list
	 * them. Example: a volume listed on two disks gets one mapping.
	 */
	protected SourceObject constructSourceObjectForVm(Identifiable sourceParent, @N SourceContainer sourceContainer, String vid, int position,
			String targetName, @N String targetLuVid, @N String targetStorageVid, @N String targetPath, @N String targetNetworkVid, @N List<ComponentMapping> nicComponentMappingList,
			@N String[] diskVidList, @N String[] nicVidList, boolean appAwareEnabled, @N String targetFolderVid, @N String targetVid, @N String targetPoolVid) {
		SourceObject sourceObject = createNewSourceObject(sourceParent)
			.setParentContainer(sourceContainer)
			.setPosition(position)
			.setSourceVid(vid)
			.setSavepointVid(null)
			.setTargetVid(targetVid)
			.setCustomState(null)
			.setFlags(0L)
			.setAppAwareEnabled(appAwareEnabled)
			.setCredentialVid(null)
			.setTargetLuVid(targetLuVid)
			.setTargetLuCurrentVid(targetLuVid)
			.setTargetName(targetName)
			.setTargetCurrentName(targetName)
			.setTargetStorageVid(targetStorageVid)
			.setTargetStorageCurrentVid(targetStorageVid)
			.setTargetStoragePath(targetPath)
			.setTargetStorageCurrentPath(targetPath)
			.setTargetVmFolderVid(targetFolderVid)
			.setTargetVmFolderCurrentVid(targetFolderVid)
			.setTargetPoolVid(targetPoolVid)
			.setTargetPoolCurrentVid(targetPoolVid);


		// Starts from a fresh list so that no mappings from createNewSourceObject remain.
		sourceObject.setComponentMappings(new ArrayList<ComponentMapping>());

		// copy source NICs component mappings
		if (nicComponentMappingList != null) {
			for (ComponentMapping nicCm : nicComponentMappingList) {
				sourceObject.addNewNicComponentMappingFromExistingComponent(nicCm.getSourceVid(), nicCm);
			}
		}

		// for each source NIC, create a mapping for it
		if (nicVidList != null) {
			ComponentMapping.MAPPING_TYPE mappingType = ComponentMapping.MAPPING_TYPE.NORMAL;
	        // When the network vid names the skip adapter, NICs get SKIP mappings. The network vid
	        // is then cleared, so those mappings carry no target.
	        if (NetworkUtils.isSkipNetworkAdapter(targetNetworkVid)) {
	            mappingType = ComponentMapping.MAPPING_TYPE.SKIP;
	            targetNetworkVid = null;
	        }

			for (String nicVid : nicVidList) {
				String nicIdentifier = getNicIdentifier(nicVid);
				// TODO: if there is a mapping between source NIC and destination NIC already, this information in targetVid field should be used rather than default NIC
				sourceObject.addNewComponentMapping(nicVid, mappingType, targetNetworkVid, null, nicIdentifier);
			}
		}

		// for each source disk, create a mapping for it
		if (diskVidList != null) {
			List<String> addedVolumeVids = new ArrayList<>();
			for (String diskVid : diskVidList) {
				VmVirtualDisk disk = (VmVirtualDisk) InventoryUtils.getExisting(gr, diskVid);
				// Invalid disks get no mapping, and neither do their volumes.
				if (disk.isValid()) {
					String diskIdentifier = disk.getDiskIdentifier();
					// TODO: if there is a mapping between source HDD and destination HDD already, this information in targetVid field should be used rather than default HDD
					sourceObject.addNewComponentMapping(diskVid, ComponentMapping.MAPPING_TYPE.NORMAL, targetStorageVid, targetPath, diskIdentifier);
					if (disk.getVolumes() != null && disk.getVolumes().size() > 0) {
						for (Volume vol : disk.getVolumes()) {
							String volumeVid = InventoryTypeService.toVid(vol);
							if (!addedVolumeVids.contains(volumeVid) && vol.getSkipSupport()) {
								String volumeIdentifier = getVolumeIdentifier(volumeVid);
								sourceObject.addNewComponentMapping(volumeVid, ComponentMapping.MAPPING_TYPE.NORMAL, targetStorageVid, targetPath, volumeIdentifier);
								addedVolumeVids.add(volumeVid);
							}
						}
					}
				}
			}
		}

		return sourceObject;
	}

	/**
	 * The parent must carry a policy rule group and be a job or a site recovery action; anything
	 * else throws. A null rule group, or a policy that matches nothing, gives an empty list.
	 * Matched vids are resolved through the resolver and returned in a new list, cast unchecked to
	 * the caller's element type.
	 */
	@SuppressWarnings("unchecked")
	protected <T> List<T> collectObjectsByPolicyRuleGroup(Identifiable sourceParent) throws Exception {
		Collection<T> foundObjects;
		SiteRecoveryAction.TYPE actionType = null;

		if (sourceParent instanceof HasPolicyRuleGroup) {
			PolicyRuleGroup policyRuleGroup = ((HasPolicyRuleGroup) sourceParent).getPolicyRuleGroup();
			CommonConstants.HvType hvType;
			Job.TYPE jobType;
			if (sourceParent instanceof Job) {
				hvType = ((Job) sourceParent).getHvType();
				jobType = ((Job) sourceParent).getType();

				// Backup copy jobs ask the policy service with hypervisor type NONE instead of the
				// job's own type.
				if (jobType == Job.TYPE.BACKUP_COPY) {
					hvType = CommonConstants.HvType.NONE;
				}
			} else if (sourceParent instanceof SiteRecoveryAction) {
				hvType = ((SiteRecoveryAction) sourceParent).getHvType();
				jobType = Job.TYPE.SITE_RECOVERY;
				// Only site recovery actions send an action type. Job requests send null.
				actionType = ((SiteRecoveryAction) sourceParent).getType();
			} else {
				throw new FeatureNotSupportedException();
			}

			foundObjects = new ArrayList<T>();
			if (policyRuleGroup != null) {
				CollectObjectByPolicyRequest request = new CollectObjectByPolicyRequest().setPolicyRuleGroup(policyRuleGroup)
						.setHvType(hvType)
						.setJobType(jobType)
						.setActionType(actionType)
						.setRunOnIct(true);
				String[] objectVidList = policyService.collectObjectByPolicy(request);
				if (objectVidList.length > 0) {
					foundObjects = InventoryUtils.getCollection(gr, Arrays.asList(objectVidList));
				}
			}
		} else {
			throw new FeatureNotSupportedException();
		}

		return new ArrayList<T>(foundObjects);
	}

	// check if virtual container is Policy container.
	protected boolean isPolicyContainer(String vid) {
		TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
		Long id = InventoryTypeService.fromVid(vid).getTwo();
		return sourceLuTypeInfo.getType().equals(ResourceConstants.TYPE.VIRTUAL_CONTAINER)
				&& CommonConstants.VIRTUAL_CONTAINER_ID.POLICY.getValue() == id.longValue();
	}

	/**
	 * For a VM in a policy container whose target storage is a backup repository, this looks for
	 * an existing backup of the VM to map to. It returns the vid pair of that backup object and
	 * its repository, or null. Any failure is caught, logged and turned into null, including a
	 * null isMapNewSourceItem, an unknown scope setting or a missing container.
	 */
	protected Pair<String, String> detectTargetVid(SourceContainer sourceContainer, VirtualMachine sourceVm, String targetStorageVid, Boolean isMapNewSourceItem, Options logPrefixOptions) {
		try {
			if (sourceVm == null || !isMapNewSourceItem.booleanValue() || !isPolicyContainer(sourceContainer.getSourceVid())) {
				return null;
			}

			Storage targetStorage = (Storage) InventoryUtils.get(gr, targetStorageVid);
			if (!(targetStorage instanceof BackupRepository)) {
				return null;
			}

			String scopeSetting = settingsService.getValue("system.job.map.new.source.item.scope");
			// A missing setting means DEFAULT_LOCATION. An unknown value makes valueOf throw,
			// which the outer catch turns into null.
			CommonConstants.MAP_NEW_SOURCE_ITEM_SCOPE scope = scopeSetting == null ? CommonConstants.MAP_NEW_SOURCE_ITEM_SCOPE.DEFAULT_LOCATION : CommonConstants.MAP_NEW_SOURCE_ITEM_SCOPE.valueOf(scopeSetting);

			alerter.l7info(logPrefixOptions, "services.job.ict.detect.target.starting", new Object[]{scope});

			List<BackupRepository> backupRepositories = new ArrayList<>();
			// Default location searches only the target repository. Transporter locations search
			// the repositories assigned to that repository's desired transporter host. All
			// locations searches every repository.
			switch (scope) {
			case DEFAULT_LOCATION:
				backupRepositories.add((BackupRepository)targetStorage);
				break;

			case DEFAULT_TRANSPORTER_LOCATIONS:
				List<BackupRepository> transporterRepositories = backupRepositoryService.getAssignedRepositories(((BackupRepository)targetStorage).getTransporterHostDesired());
				backupRepositories.addAll(transporterRepositories);
				break;

			case ALL_LOCATIONS:
				backupRepositories.addAll(gr.getAll(BackupRepository.class));
				break;

			default:
				throw new FeatureNotSupportedException("Unsupported scope: " + scope);
			}

			List<BackupObject> backupObjects = new ArrayList<>();

			for (BackupRepository backupRepository : backupRepositories) {
				backupObjects.addAll(backupObjectService.getByRepository(backupRepository));
			}

			List<BackupObject> candidates = new ArrayList<>();
			for (BackupObject backupObject : backupObjects) {
				if (!backupObject.isAccessible()) {
					continue;
				}

				Savepoint lastSavePoint = backupObject.getLastSavepoint();
				if (lastSavePoint == null) {
					continue;
				}

				// Only accessible backup objects with a last savepoint matching the VM are
				// considered.
				if (sourceVm.isSourceItemCandidate(lastSavePoint)) {
					alerter.l7info(logPrefixOptions, "services.job.ict.detect.target.candidate.found", new Object[]{backupObject.getId()});

					GetDependentJobsResponse response = jobService.getDependentJobs(
							GetDependentJobsRequest.create(backupObject, Job.FILTER_TYPE.ALL)
					);

					// A backup object with no blocking jobs is a candidate. One with exactly one
					// blocking job qualifies only when that job uses a policy, holds an object
					// targeting this backup, and that object's source is no longer matched by the
					// policy. Two or more blocking jobs rule the backup object out.
					if (response.getBlockingJobs().isEmpty()) {
						candidates.add(backupObject);
					} else if (response.getBlockingJobs().size() == 1) {
						Job blockingJob = response.getBlockingJobs().get(0);

						if (isSourceParentUsesPolicy(blockingJob)) {
							String targetCandidateVid = InventoryTypeService.toVid(backupObject);
							JobObject blockingJobObject = blockingJob.getObjects().stream().filter(
								jo -> jo.getTargetVid() != null && jo.getTargetVid().equals(targetCandidateVid)
							).findFirst().orElse(null);

							if (blockingJobObject != null) {
								Collection<Identifiable> policyObjects = collectObjectsByPolicyRuleGroup(blockingJob);
								// this is a policy source and the source item to be removed first
								boolean willBeRemoved = !policyObjects.stream().map(InventoryTypeService::toVid).collect(Collectors.toSet()).contains(blockingJobObject.getSourceVid());
								alerter.l7info(logPrefixOptions, "services.job.ict.detect.target.candidate.remove.check", new Object[]{ willBeRemoved});
								if (willBeRemoved) {
									candidates.add(backupObject);
								}
							}
						} else {
							alerter.l7info(logPrefixOptions, "services.job.ict.detect.target.candidate.skip1", new Object[]{});
						}
					} else {
						alerter.l7info(logPrefixOptions, "services.job.ict.detect.target.candidate.skip2", new Object[]{});
					}
				}
			}

			if (candidates.isEmpty()) {
				return null;
			} else {
				// Sorts ascending by the last savepoint's creation time and takes the last
				// element, so the newest backup wins. Example: savepoints created at t1 < t2
				// select the backup object from t2.
				candidates.sort(Comparator.comparing(bo -> bo.getLastSavepoint().getCreated()));
				BackupObject bestCandidate = candidates.get(candidates.size() - 1);
				BackupRepository backupRepository = bestCandidate.getRepository();
				alerter.l7info(logPrefixOptions, "services.job.ict.detect.target.found", new Object[]{bestCandidate.getId(), backupRepository.getId()});
				return new ImmutablePair<String, String>(InventoryTypeService.toVid(bestCandidate),InventoryTypeService.toVid(backupRepository));
			}
		} catch (Throwable t) {
			alerter.error(t);
			return null;
		}

	}

	/**
	 * Syncs the child objects of a backup-object source object with the child uuids stored on the
	 * backup object. It adds missing children to both the parent object and the job's child list,
	 * flushes, and then removes children whose backup objects are no longer listed. The source
	 * object must be a JobObject, and a job must resolve from the parent.
	 */
	protected void handleBackupObjectChildItemsMovements(Identifiable sourceParent, SourceObject sourceObject) throws Exception {
		Job job = ictOperationUtilityService.getJob(sourceParent);
		Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);
		List<BackupObject> childBackupObjects = new ArrayList<>();

		BackupObject backupObject = gr.get(BackupObject.class, InventoryTypeService.getIdFromVid(sourceObject.getSourceVid()));
		// No backup object for the vid means there is nothing to sync.
		if (backupObject == null) {
			return;
		}

		// we can't use backupObjectService.getByBackupObject because files on disk might be removed.
		// for example, if we delete E001 for E003 or E005 for E007 on disk, the getByBackupObject function can't return child of E007
		List<String> childUuids = backupObject.getChildBackupObjectUuidList();
		for (String childUuid : childUuids) {
			BackupObject childBackupObject = backupObjectService.getBoByUuidAndRepository(childUuid, backupObject.getRepository());
			childBackupObjects.add(childBackupObject);
		}

		Map<String, ? extends SourceObject> currentChildSourceVidSet = this.getChildSourceVidToSourceObjectMapping(sourceObject);

		// nothing to do when neither backup object nor source object has children
		if (childBackupObjects.isEmpty() && currentChildSourceVidSet.isEmpty()) {
			return;
		}

		Set<String> childSourceVidSet = new HashSet<>(currentChildSourceVidSet.keySet());
		// New positions start two above the current child count. Example: 2 existing children give
		// lastPosition 3, so new children get positions 4, 5 and so on.
		int lastPosition = currentChildSourceVidSet.size() + 1;

		for (BackupObject childSourceItem : childBackupObjects) {
			String childSourceVid = InventoryTypeService.toVid(childSourceItem);
			childSourceVidSet.remove(childSourceVid);
			if (currentChildSourceVidSet.containsKey(childSourceVid)) {
				continue;
			}

			int position = lastPosition + 1;
			SourceObject childSourceObject = constructChildSourceObject(sourceParent, sourceObject, backupObject, childSourceItem, position, logPrefixOptions);
			if (childSourceObject == null) {
				continue;
			}

			((JobObject) sourceObject).addChild(childSourceObject);

			// The child is added both to its parent and to the job's child list, so both hold it
			// before the flush.
			job.getChildObjects().add((ChildJobObject) childSourceObject);

			lastPosition++;

			alerter.l7info(logPrefixOptions, "services.ict.add.ict4", new Object[]{childSourceItem.getName(), childSourceVid, backupObject.getName(), sourceObject.getSourceVid()});
		}
		// New children are flushed before the removals, so later changes do not undo the
		// additions.
		gr.saveAndFlush(sourceParent);

		// existing child source objects whose backup objects are no longer found
		if (childSourceVidSet.isEmpty() == false) {
			// Only children whose vids were not matched by any current child backup object are
			// removed.
			List<? extends SourceObject> removedSourceObjects = CollectionUtils.collect(currentChildSourceVidSet, childSourceVidSet);
			for (SourceObject removedSourceObject : removedSourceObjects) {
				removeSourceObjectFromParent(sourceObject, removedSourceObject);
			}
		}
	}

	/**
	 * For backup copy and both tape recovery types, the result keeps only non-child backup objects
	 * in a new list; other items are dropped. For every other job type the input collection is
	 * returned as it is.
	 */
	protected Collection<? extends Identifiable> filterSourceItemsByJob(Collection<? extends Identifiable> sourceItems, Job job) {
		switch (job.getType()) {
		case BACKUP_COPY:
		case RECOVERY_BACKUPS_FROM_TAPE:
		case RECOVERY_VMS_FROM_TAPE:
			return sourceItems.stream()
					.filter(bo -> bo instanceof BackupObject && !((BackupObject) bo).isChild())
					.collect(Collectors.toList());
		default:
			return sourceItems;
		}
	}

	/**
	 * True only when the parent has a rule group that holds at least one rule.
	 */
	private boolean isSourceParentUsesPolicy(Identifiable sourceParent) {
		return sourceParent instanceof HasPolicyRuleGroup
				&& ((HasPolicyRuleGroup) sourceParent).getPolicyRuleGroup() != null
				&& CollectionUtils.isNotNullAndNotEmpty(
				((HasPolicyRuleGroup) sourceParent).getPolicyRuleGroup().getPolicyRules());
	}

	/**
	 * Hook that can refuse a newly built object. It returns false here, so nothing is refused. The
	 * next hook works the same way.
	 */
	protected boolean isSkipAddSourceVmTemplateToParent(SourceObject sourceObject, Job job) {
		return false;
	}

    protected boolean isSkipAddSourceVmDiscoveredByProxyInSiteRecovery(Identifiable sourceParent, SourceObject sourceObject) throws Exception {
        return false;
    }

	/**
	 * Looks only at the container's first target. The object is refused when that target is a SaaS
	 * backup repository and SaaS support is off. A null or empty target list never refuses.
	 */
	public boolean isSkipAddSourceVmToParentHasSaasRepository(SourceContainer sourceContainer) {
		if (sourceContainer.getTargetVid() != null && !sourceContainer.getTargetVid().isEmpty()) {
			String targetVid = sourceContainer.getTargetVid().get(0);
			Identifiable target = (Identifiable) InventoryUtils.getExisting(gr, targetVid);
			return target instanceof BackupRepository
					&& BackupRepository.TYPE.isSaasRepository(((BackupRepository) target).getType())
					&& !hasSaasRepositorySupport();
		}
		return false;
	}

	/**
	 * Off in the base class, so containers targeting SaaS repositories add nothing unless a
	 * subclass overrides this.
	 */
	protected boolean hasSaasRepositorySupport() {
		return false;
	}
}
