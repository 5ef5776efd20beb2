/*
 * Keeps physical-machine jobs in step with inventory changes. run dispatches on the job type.
 * Backup jobs are reconciled against the machine groups or policy containers they list: new
 * accessible machines are appended as source objects, and machines no longer found go to the
 * moved-out handling. Recovery, flash boot and tape recovery jobs go to inherited handlers, and
 * modification events are processed afterwards. handleVmNewDiskAdded maps a new disk to a storage,
 * while site recovery and several source-object builders reject physical sources.
 */
package com.company.product.hypervisors.physical.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.SourceItemAutoAddedToJobAlarm;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("PhysicalApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

    /**
     * Supplies storage detection, the job for a parent, log prefix options and the decision to
     * skip new items, all used below.
     */
    @Autowired
    protected IctOperationUtilityService ictOperationUtilityService;

    @Autowired
    private PhysicalMachineService physicalMachineService;

    /**
     * Runs in one read-write transaction that rolls back on any Throwable, and every failure is
     * rethrown wrapped in IctServiceException. This includes FeatureNotSupportedException for
     * unlisted job types. A JOB_RUN reason returns at once without touching the job.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        try {
            if (IctService.REASON.JOB_RUN.equals(reason)) {
                return;
            }

            // From here on the instance returned by gr.reattach is used, so the containers,
            // objects and options below are read from it.
            job = gr.reattach(job);

            // get initial job config
            List<? extends SourceContainer> sourceContainers = job.getContainers();
            List<? extends SourceObject> sourceObjects = job.getObjects();
            List<String> excludedVidList = job.getJobOptions().getExcludedVid();

            switch (job.getType()) {
                // File-level jobs need no source changes but still reach the event handling below.
                case FILE_LEVEL:
                    break;
                case BACKUP:
                    handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList);
                    break;
                case RECOVERY_VMS:
                case FLASH_BOOT:
                    handleRepositoryAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    handleTapeAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
            }

            // event handling
            if (modifications != null && !modifications.isEmpty()) {
                handleModificationEvents(modifications);
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Returns true once a component mapping for the disk is added to sourceObject, and false when
     * no storage is found, in which case the disk is left out. A remapped event reuses the
     * existing mapping's source vid, type, target vid and target. Otherwise the disk vid is mapped
     * as NORMAL to the detected storage's vid, with no target.
     */
    @Override
    protected boolean handleVmNewDiskAdded(Identifiable sourceObjectParent, SourceObject sourceObject, VmNewDiskAddedAlarm event) throws Exception {
        // The identifier derived from the disk vid is attached to the new mapping in both
        // branches.
        String sourceIdentifier = getDiskIdentifier(event.getDiskVid());
        if (event.isRemapped()) {
            // there is an explicit mapping for this item - use it
            ComponentMapping existingMapping = event.getExistingMapping();
            sourceObject.addNewComponentMapping(existingMapping.getSourceVid(), existingMapping.getType(),
                    existingMapping.getTargetVid(), existingMapping.getTarget(), sourceIdentifier);
        } else {
            // no explicit mapping is present - detect best options
            Storage bestStorage = ictOperationUtilityService.detectBestStorage(event.getDiskVid(), sourceObjectParent, sourceObject);
            if (bestStorage == null) {
                // do not add disk that has no storage
                return false;
            }
            String targetVid = InventoryTypeService.toVid((Identifiable) bestStorage);
            sourceObject.addNewComponentMapping(event.getDiskVid(), ComponentMapping.MAPPING_TYPE.NORMAL,
                    targetVid, null, sourceIdentifier);
        }
        return true;
    }

    /**
     * Reconciles a backup job with the containers it lists. sourceVidSet starts as every source
     * vid in the job and loses each vid found under a processed container. The vids that remain at
     * the end are items no longer found, which go to handleVmMovedOutOfSlu before sourceParent is
     * saved and flushed.
     */
    private void handleInventoryItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers,
                                               List<? extends SourceObject> sourceObjects, List<String> excludedVidList) throws Exception {

        int lastPosition = getMaxPosition(sourceContainers, sourceObjects);
        Map<String, ? extends SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
        // A copy is needed because removing from the key set view would also remove entries from
        // mappings, which is still needed at the end.
        Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
        Job job = ictOperationUtilityService.getJob(sourceParent);

        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);

        for (SourceContainer sourceContainer: sourceContainers) {
            TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
            // Policy containers are always processed; any other container is skipped unless its
            // vid's type belongs to the PHYSICAL hypervisor type.
            if (!isPolicyContainer(sourceContainer.getSourceVid()) &&
                    sourceLuTypeInfo.getHvType() != CommonConstants.HvType.PHYSICAL) {
                // check hypervisor
                // we can process only items from Physical at this place
                continue;
            }
            Identifiable sourceLu = (Identifiable)InventoryUtils.get(gr, sourceContainer.getSourceVid());

            // A container whose vid no longer resolves is logged as an error and skipped. Its
            // machines stay in sourceVidSet unless found under another container, so they count as
            // moved out.
            if (sourceLu == null) {
                // No such LU in the inventory
                alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", new Object[] {sourceContainer.getSourceVid()});
                continue;
            }

            List<PhysicalMachine> candidateList;
            if (isPolicyContainer(sourceContainer.getSourceVid())) {
                // A policy container takes its machines from the job's policy rule group; any
                // other container yields a machine group's members minus the excluded vids.
                candidateList = collectObjectsByPolicyRuleGroup(sourceParent);
            } else {
                candidateList = collectChildPhysicalMachines(sourceLu, excludedVidList);
            }
            // all source objects in the specified sourceContainer from job
            Map<String, ? extends SourceObject> currentLuSourceVidSet = getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);

            for (PhysicalMachine pm : candidateList) {
                String sourceVid = InventoryTypeService.toVid(pm);
                // The vid is removed before any check, so a machine that is still present is not
                // treated as moved out. This holds even when it is skipped as already added,
                // inaccessible, or by the skip setting.
                sourceVidSet.remove(sourceVid);

                if (currentLuSourceVidSet.containsKey(sourceVid)) {
                    continue;
                }

                // An inaccessible machine is only logged at info level and is not added.
                if (!pm.isAccessible()) {
                    alerter.l7info(Options.prefixedBy(sourceParent), "vmware.services.job.ict.cannot.add2",
                            new Object[] {pm.getName(), sourceLu.getName()});
                    continue;
                }

                if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
                    continue;
                }

                // all checks are passed - add object to source
                int position = lastPosition + 1;
                // Only Job parents of type BACKUP can receive new machines; anything else throws
                // FeatureNotSupportedException.
                if (sourceParent instanceof Job) {
                    switch (job.getType()) {
                        case BACKUP:
                            // Defaults to the container's first target vid, so the container needs
                            // at least one; an empty list throws, and run wraps the error.
                            String targetStorageVid = sourceContainer.getTargetVid().get(0);
                            String targetVid = null;

                            // When detectTargetVid returns a pair, it replaces both the target vid
                            // and the storage vid. Otherwise targetVid stays null and the
                            // container's storage is kept. The job's isMapNewSourceItem option is
                            // passed through to the detection.
                            Pair<String, String> targetVidTargetStorageVidPair = detectTargetVid(sourceContainer, pm, targetStorageVid, job.getJobOptions().isMapNewSourceItem(), logPrefixOptions);
                            if (targetVidTargetStorageVidPair != null) {
                                targetVid = targetVidTargetStorageVidPair.getOne();
                                targetStorageVid = targetVidTargetStorageVidPair.getTwo();
                            }

                            SourceObject sourceObject = constructSourceObjectForVm(sourceParent, sourceContainer,
                                    sourceVid, position, pm.getName(), null, targetStorageVid, null, null, null,
                                    InventoryTypeService.toVidArray(pm.getVirtualDisks()), null, false, null, targetVid);

                            // Only an object that was built is attached, counted, logged and
                            // reported as an auto-added warning alarm.
                            if (sourceObject != null) {
                                addSourceObjectToParent(sourceParent, sourceObject);
                                lastPosition++;
                                alerter.l7info(logPrefixOptions, "services.ict.add.ict4",
                                        new Object[]{pm.getName(), sourceVid, sourceLu.getName(), sourceContainer.getSourceVid()});
                                SourceItemAutoAddedToJobAlarm alarm = new SourceItemAutoAddedToJobAlarm(job, pm, eventRenderingService.describe(EventConstants.ACTIVITY.NONE, pm.getHvType(), InventoryTypeService.toVid(pm)));
                                alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, alarm);
                            }
                            break;

                        default:
                            throw new FeatureNotSupportedException();
                    }
                } else {
                    throw new FeatureNotSupportedException();
                }
            }
        }
        //check source items moved to another source or another folder
        handleVmMovedOutOfSlu(job, CollectionUtils.collect(mappings, sourceVidSet));
        // Reached even when nothing changed, so sourceParent is saved and flushed on every call
        // that does not throw.
        gr.saveAndFlush(sourceParent);
    }

    /*
     * Collect physical machines of a machine group, without the excluded ones
     */
    private List<PhysicalMachine> collectChildPhysicalMachines(Identifiable parent, List<String> excludedVidList) throws IctServiceException {
        // removeIf changes the list returned by getByMachineGroup in place, so that list must be
        // modifiable. The removal is skipped when either list is empty, and any failure comes back
        // as IctServiceException.
        try {
            List<PhysicalMachine> pmList;
            if (parent instanceof PhysicalMachineGroup) {
                PhysicalMachineGroup group = (PhysicalMachineGroup) parent;
                pmList = physicalMachineService.getByMachineGroup(group);
                if (!excludedVidList.isEmpty() && !pmList.isEmpty()) {
                    pmList.removeIf(pm -> excludedVidList.contains(InventoryTypeService.toVid(pm)));
                }
            } else {
                // An immutable empty list, which the caller here only iterates.
                pmList = Collections.emptyList();
            }
            return pmList;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        throw new FeatureNotSupportedException("Site Recovery for Physical is not implemented");
    }

    /**
     * Builds no recovery source object and returns null to the caller.
     */
    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        return null;
    }

    /**
     * This builder and the three below throw FeatureNotSupportedException, so flash boot,
     * failover, failback and replication from backup get no physical source objects.
     */
    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        throw new FeatureNotSupportedException("Flash boot is not supported for Physical");
    }

    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, VirtualMachine vm) {
        throw new FeatureNotSupportedException("Failover is not supported for Physical");
    }

    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, VirtualMachine vm) {
        throw new FeatureNotSupportedException("Failback is not supported for Physical");
    }

    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        throw new FeatureNotSupportedException("Replication from backup is not supported for Physical");
    }

}
