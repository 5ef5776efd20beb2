/*
 * Runs integrity checks on a physical-machine job's source object and merges them into one
 * response. The job type picks which checks run: backup and file-level jobs refresh the source
 * item, while recovery and flash boot jobs refresh the source, check a savepoint, then check the
 * target storages and target VM folder. Both target checks act only during a job run and only
 * while the response's run state is still neutral. Problems are raised through the alerter, and a
 * failing check returns RUN.FAIL in its CheckResult. The disk mapping check removes each mapping
 * it matches from the caller's mappingsToRemove map.
 */
package com.company.product.hypervisors.physical.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.ict.events.EventIct45;
import com.company.product.hypervisors.physical.ict.events.VmNewVolumeAddedAlarm;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse.RETRY;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse.RUN;
import com.company.product.services.ict.events.StorageNotAvailableAlarm;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.events.VmNoMappedDisksRunAlarm;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct33;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * This class contains bo.substantiation methods specific to Physical
 *
 */
@Component("PhysicalCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

	/**
	 * Used only to test whether a file-level job's folders still exist on the physical machine.
	 */
	@Autowired
	private PhysicalMachineService pmService;

	@Override
	protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(
			RunIctOnSourceObjectRequest request) throws IctServiceException {
		// Every Throwable, including the FeatureNotSupportedException thrown below, reaches the
		// caller wrapped in an IctServiceException.
		try {
			RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();

			SourceObject sourceObject = request.getSourceObject();
			Identifiable sourceObjectParent = request.getSourceObjectParent();
			EventConstants.ACTIVITY activity = request.getActivity();
			IctService.REASON reason = request.getReason();

			// Only a Job parent is supported; any other parent, null included, ends in the
			// exception above.
			if (!(sourceObjectParent instanceof Job)) {
				throw new FeatureNotSupportedException();
			}
			Job job = (Job) sourceObjectParent;

			List<CheckResult> checkResultList;

			// Java evaluates the arguments left to right, so the checks in each list run in the
			// order written. The storage and folder checks read response.getRun(), so they see
			// whatever the earlier calls in the same list wrote to the response.
			switch (job.getType()) {
				case FILE_LEVEL:
					checkResultList = CollectionUtils.arl(
							updateSourceItem(toCheckRequest(request), response)
					);
					break;
				case BACKUP:
					checkResultList = CollectionUtils.arl(
							updateSourceItem(toCheckRequest(request), response),
							checkBackup(reason, activity, response, sourceObject, job),
							checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject)
					);
					break;
				case RECOVERY_VMS:
					checkResultList = CollectionUtils.arl(
							updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
							checkRecovery(reason, activity, response, sourceObject, job),
							checkVmwareStorage(reason, activity, response, sourceObjectParent, sourceObject),
							checkVmFolder(reason, activity, response, sourceObjectParent, sourceObject)
					);
					break;
				case FLASH_BOOT:
					checkResultList = CollectionUtils.arl(
							updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
							checkFlashBoot(reason, activity, response, sourceObject, job),
							checkVmwareStorage(reason, activity, response, sourceObjectParent, sourceObject),
							checkVmFolder(reason, activity, response, sourceObjectParent, sourceObject)
					);
					break;
				case RECOVERY_VMS_FROM_TAPE:
					// Recovery from tape runs no checks, so an empty result list is
					// post-processed.
					checkResultList = CollectionUtils.arl();
					break;
				default:
					throw new FeatureNotSupportedException();
			}

			// Folds the collected check results into the response before it is returned.
			postprocessCheckResponse(response, checkResultList);

			return response;
		} catch (Throwable t) {
			throw new IctServiceException(t);
		}
	}

	@Override
	protected Class<? extends Enum> getValidTypeClass() {
		// The physical type enum is the one given to the base class as the valid type class.
		return PhysicalConstants.TYPE.class;
	}

	@Override
	protected CheckResult checkDiskMappings(SourceObject sourceObject, Identifiable sourceObjectParent, VirtualMachine sourceVm, EventConstants.ACTIVITY activity, IctService.REASON reason, Map<String, ComponentMapping> mappingsToRemove, RunIctOnSourceObjectResponse response) throws Exception {
		// Disks marked not found are skipped only while the VM is accessible; if the VM is
		// inaccessible they are still processed.
		boolean sourceVmAccessible = sourceVm.isAccessible();
		boolean hasValidDiskMappings = false;

		RUN run = RUN.NEUTRAL;
		RETRY retry = RETRY.NEUTRAL;

		Job job = ictOperationUtilityService.getJob(sourceObjectParent);
		HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);

		//physical: list of volumes already removed from mappingsToRemove,
		//because the same volume can be on different devices and then it is already mapped
		//and must not be reported as a new volume
		List<String> removedVolumes = new ArrayList<>();

		// loop over vdisks
		for (VmVirtualDisk vd : sourceVm.getVirtualDisks()) {

			if (sourceVmAccessible && vd.getCondition().isNotFound()) {
				continue;
			}

			// Removing the disk's mapping marks it as matched, so mappingsToRemove keeps only
			// mappings with no disk seen in this loop.
			ComponentMapping diskMapping = mappingsToRemove.remove(InventoryTypeService.toVid(vd));

			// For PHY there can be more than 1 submapping per disk mapping. Mark top level disks mapping as valid disks.

			boolean diskIsSkipped = true;

			// A disk with no mapping counts as valid only when shouldAddNewDiskMapping accepts it,
			// and then a new-disk alarm is added to the response.
			if (diskMapping == null && shouldAddNewDiskMapping(sourceObject, sourceObjectParent, sourceVm, vd, activity, response)) {
				response.addToModification(new VmNewDiskAddedAlarm(job, vd, sourceVm, eventRenderingService.describe(activity, hvType)));
				hasValidDiskMappings = true;
				diskIsSkipped = false;
			}

			// An existing mapping counts as valid only when it is not skipped.
			if (diskMapping != null && !diskMapping.isSkipped()) {
				hasValidDiskMappings = true;
				diskIsSkipped = false;
			}

			//we cannot alarm New Volume, if a disk is not protected,
			//because a disk in this case will be stored as volume
			if (!diskIsSkipped && vd.getVolumes() != null && vd.getVolumes().size() > 0) {
				for (Volume vol : vd.getVolumes()) {
					// Only volumes with skip support are matched. Each one's mapping is removed,
					// and a missing mapping raises a new-volume alarm unless an earlier disk
					// already removed that volume. Example: volume V is on disks D1 and D2. D1
					// removes V's mapping and records V; at D2 the removal returns null, but V is
					// recorded, so no alarm is raised.
					if (vol.getSkipSupport()){
						String volumeVid = InventoryTypeService.toVid(vol);
						ComponentMapping volumeMapping = mappingsToRemove.remove(volumeVid);
						if (volumeMapping == null) {
							if (!removedVolumes.contains(volumeVid)) {
								response.addToModification(new VmNewVolumeAddedAlarm(job, vol, sourceVm, eventRenderingService.describe(activity, hvType)));
							}
						} else {
							removedVolumes.add(volumeVid);
						}
					}
				}
			}

		}

		// A job run with no valid disk mapping at all raises an error alarm and fails the check.
		// With run set to FAIL, the retry expression below yields PROHIBITED.
		if (IctService.REASON.JOB_RUN.equals(reason) && !hasValidDiskMappings) {
			alerter.alarmError(EventConstants.SOURCE.ICT, new VmNoMappedDisksRunAlarm(job, sourceVm, eventRenderingService.describe(activity, hvType)));
			run = RUN.FAIL;
			retry = RUN.FAIL.equals(run) ? RETRY.PROHIBITED : RUN.WARN.equals(run) ? RETRY.FORCED : RETRY.NEUTRAL;
		}

		// In all other cases the result stays NEUTRAL for both run and retry.
		return new CheckResult(run, retry);
	}

	/**
	 * check FLASH BOOT: search a latest savepoint
	 */
	private CheckResult checkFlashBoot(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception {
		// Flash boot delegates to the shared savepoint check with the flags true, true, false.
		return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, false);
	}

	/**
	 * Method checks if the target storages are inaccessible or in read only mode for ESX host
	 */
	private CheckResult checkVmwareStorage(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent, SourceObject sourceObject) throws Exception {
		RUN run = RUN.NEUTRAL;
		RETRY retry = RETRY.NEUTRAL;
		// Acts only on a job run whose response run state is still NEUTRAL; otherwise it returns a
		// neutral result.
		if (IctService.REASON.JOB_RUN.equals(reason) && response.getRun() == RUN.NEUTRAL) {

			// When the source item is not found in the inventory, nothing is checked and the
			// result stays neutral.
			Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceObject.getSourceVid());
			if (sourceItem != null) {

				// collect inaccessible and read-only storages
				Map<String, Storage> inaccessibleStorageMap;
				Map<String, Storage> readonlyStorageMap;

				inaccessibleStorageMap = new HashMap<>();
				readonlyStorageMap = new HashMap<>();

				// get VmwareHost
				EsxHost vmwareHost = null;
				// The target LU is used as the host only when it is an EsxHost. Otherwise
				// vmwareHost stays null and no storage can be judged read-only.
				Identifiable targetLu = (Identifiable) InventoryUtils.get(gr, sourceObject.getTargetLuVid());
				if (targetLu instanceof EsxHost) {
					vmwareHost = (EsxHost) targetLu;
				}

				Job j = ictOperationUtilityService.getJob(sourceObjectParent);

				// check the target storage
				String vid = sourceObject.getTargetStorageVid();

				Storage storage = (Storage) InventoryUtils.get(gr, vid);
				// Inaccessibility takes precedence: a storage that is both inaccessible and
				// read-only goes only into the inaccessible map.
				if (isInaccessible(storage)) {
					inaccessibleStorageMap.put(vid, storage);
				} else if (isVmwareHostReadonly(storage, vmwareHost)) {
					readonlyStorageMap.put(vid, storage);
				}

				// check the disk volume mappings
				for (ComponentMapping cm : sourceObject.getComponentMappings()) {
					String sourceVid = cm.getSourceVid();

					// Only mappings whose source is a virtual disk that still exists in the
					// inventory are checked; their target vid is looked up as a storage.
					if (InventoryTypeService.isVirtualDisk(sourceVid) && InventoryUtils.exists(gr, sourceVid)) {
						String targetVid = cm.getTargetVid();
						Storage targetStorage = (Storage) InventoryUtils.get(gr, targetVid);

						// Both maps are keyed by storage vid, so a storage shared by the target
						// and several disks raises only one alarm.
						if (isInaccessible(targetStorage) && !inaccessibleStorageMap.containsKey(targetVid)) {
							inaccessibleStorageMap.put(targetVid, targetStorage);
						} else if (isVmwareHostReadonly(targetStorage, vmwareHost) && !readonlyStorageMap.containsKey(targetVid)) {
							readonlyStorageMap.put(targetVid, targetStorage);
						}
					}
				}

				if (inaccessibleStorageMap.size() > 0 || readonlyStorageMap.size() > 0) {

					// One inaccessible or read-only storage is enough to fail the run, but retry
					// stays NEUTRAL here, unlike the PROHIBITED set by the other failing checks.
					run = RUN.FAIL;
					retry = RETRY.NEUTRAL;

					HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
					JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(activity, hvType);

					if (inaccessibleStorageMap.size() > 0) {
						for (Storage inaccessibleStorage : inaccessibleStorageMap.values()) {
							// For inaccessible storages, whatParentIsNotAccessible builds the
							// reported item info. Read-only storages below are reported directly
							// with the INACCESSIBLE condition.
							NotAvailableItemInfo luInfo = whatParentIsNotAccessible((Hierarchical) inaccessibleStorage);
							alerter.alarmError(EventConstants.SOURCE.ICT, new StorageNotAvailableAlarm(j, sourceItem, luInfo, jobTypeDescriptor));
						}
					}
					if (readonlyStorageMap.size() > 0) {
						for (Storage readonlyStorage : readonlyStorageMap.values()) {
							NotAvailableItemInfo luInfo = new NotAvailableItemInfo((Identifiable) readonlyStorage, Hierarchical.CONDITION.INACCESSIBLE);
							alerter.alarmError(EventConstants.SOURCE.ICT, new StorageNotAvailableAlarm(j, sourceItem, luInfo, jobTypeDescriptor));
						}
					}
				}
			}
		}
		return new CheckResult(run, retry);
	}

	/**
	 * check TARGET VM FOLDER: if it accessible
	 */
	private CheckResult checkVmFolder(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent, SourceObject sourceObject) throws Exception {
		RUN run = RUN.NEUTRAL;
		RETRY retry = RETRY.NEUTRAL;
		if (IctService.REASON.JOB_RUN.equals(reason) && response.getRun() == RUN.NEUTRAL) {
			Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceObject.getSourceVid());
			if (sourceItem != null) {
				Job j = ictOperationUtilityService.getJob(sourceObjectParent);

				// check the target folder
				String vid = sourceObject.getTargetVmFolderVid();
				Folder folder = (Folder) InventoryUtils.get(gr, vid);

				// A folder missing from the inventory is not reported. An inaccessible folder only
				// raises a warning, and the run and retry stay neutral.
				if (folder != null && !folder.isAccessible()) {
					HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
					JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(activity, hvType);

					alerter.alarmWarning(EventConstants.SOURCE.ICT, new EventIct33(j, sourceItem, jobTypeDescriptor, EventIct33.VM_FOLDER));
				}
			}
		}
		return new CheckResult(run, retry);
	}

	/**
	 * @param storage checked storage
	 * @return true if storage is not accessible
	 */
	private boolean isInaccessible(Storage storage) {
		// A null storage counts as accessible, so it is never added to the inaccessible map.
		return storage != null && !storage.isAccessible();
	}

	/**
	 * @param storage   checked storage
	 * @param vmwareHost recovery vmware host
	 * @return true if storage is readonly
	 */
	private boolean isVmwareHostReadonly(Storage storage, EsxHost vmwareHost) {
		// Read-only means the storage is a Datastore whose list of read-only host MorIds contains
		// the target host's MorId.
		return storage != null && vmwareHost != null && storage instanceof Datastore && ((Datastore) storage).getReadOnlyHostMorIds().contains(vmwareHost.getMorId());
	}

	@Override
	protected CheckResult updateSourceItemComponents(Job job, SourceObject sourceObject, SourceItem sourceItem, EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, boolean isRunCheck) {
		// When the infrastructure refresh is skipped, no result is returned and no folders are
		// checked.
		if (jobService.shouldSkipInfrastructureRefresh()) {
			return null;
		}

		// Folder existence is checked only on a run check of a file-level job whose source item
		// and its parent are both accessible.
		if (isRunCheck && job.getType().equals(Job.TYPE.FILE_LEVEL) && sourceItem.isAccessible() && sourceItem.getParent().isAccessible()) {
			List<? extends ComponentMapping> componentMappings = sourceObject.getComponentMappings();

			for (ComponentMapping componentMapping : componentMappings) {
				// The first mapping whose folder is missing raises an error alarm and returns at
				// once, so later mappings are not checked.
				if (!pmService.isFolderExist((PhysicalMachine) InventoryUtils.getExisting(gr, sourceObject.getSourceVid()),
						componentMapping.getSourceIdentifier())) {

					alerter.alarmError(EventConstants.SOURCE.ICT, new EventIct45(job, sourceItem, componentMapping.getSourceIdentifier(), eventRenderingService.describe(activity, hvType, sourceObject.getSourceVid())));

					RUN run = RUN.FAIL;
					// With run fixed to FAIL, this evaluates to RETRY.PROHIBITED.
					RETRY retry = RUN.FAIL.equals(run) ? RETRY.PROHIBITED : RUN.WARN.equals(run) ? RETRY.FORCED : RETRY.NEUTRAL;

					return new CheckResult(run, retry);
				}
			}

		}
		// If every folder exists, or the conditions above do not hold, no result is returned.
		return null;
	}


}
