/*
 * Keeps Nutanix jobs in step with inventory changes. For backup jobs, each Nutanix or policy
 * container is scanned for candidate VMs taken from its cluster or policy rule group. VMs held
 * under another container are moved to it, new eligible VMs are added as source objects at
 * increasing positions, and items no longer found go to the moved-out handling before the job is
 * saved. Recovery jobs use inherited handlers, and their source objects are built from container
 * target vids and the backup's last savepoint. New-disk events map a disk either like its existing
 * mapping or to the best storage.
 */
package com.company.product.hypervisors.nutanix.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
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
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;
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

@Component("NutanixApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {
    @Autowired
    private VirtualMachineService virtualMachineService;

    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        try {
            // A JOB_RUN reason changes nothing; only other reasons update the job's containers and
            // objects.
            if (IctService.REASON.JOB_RUN.equals(reason)) {
                // noop
            } else {
                // The reattached instance replaces the argument, so the lists read below and the
                // later saveAndFlush all use it.
                job = gr.reattach(job);

                List<? extends SourceContainer> sourceContainers = job.getContainers();
                List<? extends SourceObject> sourceObjects = job.getObjects();
                List<String> excludedVidList = job.getJobOptions().getExcludedVid();

                // Backup jobs follow inventory changes, and the two recovery types use the
                // inherited repository, tape and job-group handlers. Any other type is rejected.
                switch (job.getType()) {
                    case BACKUP:
                        handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList);
                        break;

                    case RECOVERY_VMS:
                        handleRepositoryAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
                        break;

                    case RECOVERY_VMS_FROM_TAPE:
                        handleTapeAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
                        break;

                    default:
                        throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
                }

                // Modification events are handled after the job's items are updated, and skipped
                // when the list is null or empty.
                if (modifications != null && !modifications.isEmpty()) {
                    handleModificationEvents(modifications);
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        // Site recovery actions are not supported here; each call throws.
        throw new FeatureNotSupportedException();
    }

    @Override
    protected boolean handleVmNewDiskAdded(Identifiable sourceObjectParent, SourceObject sourceObject, VmNewDiskAddedAlarm event) throws Exception {
        // The disk identifier is computed once and stored on whichever mapping is added below.
        String sourceIdentifier = getDiskIdentifier(event.getDiskVid());
        // A remapped disk copies the type and target vid of its existing mapping instead of
        // choosing storage.
        if (event.isRemapped()) {
            ComponentMapping existingMapping = event.getExistingMapping();
            sourceObject.addNewComponentMapping(event.getDiskVid(), existingMapping.getType(), existingMapping.getTargetVid(), null, sourceIdentifier);
        } else {
            Storage bestStorage = ictOperationUtilityService.detectBestStorage(event.getDiskVid(), sourceObjectParent, sourceObject);
            // With no suitable storage, no mapping is added, and false reports that the disk could
            // not be placed.
            if (bestStorage == null) {
                return false;
            }

            String targetVid = InventoryTypeService.toVid((Identifiable) bestStorage);
            sourceObject.addNewComponentMapping(event.getDiskVid(), ComponentMapping.MAPPING_TYPE.NORMAL, targetVid, null, sourceIdentifier);
        }

        return true;
    }

    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        // The container's target vid list needs at least three entries: indexes 0, 1 and 2 are
        // passed as target values, and a shorter list throws IndexOutOfBoundsException. With no
        // last savepoint, the disk and NIC vid arrays are null.
        Savepoint savepoint = bo.getLastSavepoint();
        return constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, targetName,
                sourceContainer.getTargetVid().get(0), sourceContainer.getTargetVid().get(1),
                null, sourceContainer.getTargetVid().get(2), null,
                savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualDisks()) : null,
                savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualNics()) : null
                , false, null, null
        );
    }

    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        // Flash boot, failover, failback and replication from backup are not supported here; each
        // throws.
        throw new FeatureNotSupportedException();
    }

    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, VirtualMachine vm) {
        throw new FeatureNotSupportedException();
    }

    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, VirtualMachine vm) {
        throw new FeatureNotSupportedException();
    }

    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        throw new FeatureNotSupportedException();
    }

    private void handleInventoryItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects, List<String> excludedVidList) throws Exception {
        // New items are numbered after the highest existing position. For example, with a maximum
        // of 5 the first added VM gets 6 and the next gets 7.
        int lastPosition = getMaxPosition(sourceContainers, sourceObjects);
        Map<String, ? extends SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null); // <SOURCE_VID>:<SOBJECT>
        // This copies every known source vid, and each VM found under a scanned container is
        // removed from it. The vids left at the end belong to items that were not found and are
        // handed to handleVmMovedOutOfSlu.
        Set<String> sourceVidSet = new HashSet<>(mappings.keySet());

        Job job = ictOperationUtilityService.getJob(sourceParent);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);

        handleSourceLuMoveUnderAnotherSourceLu(sourceParent, sourceContainers, sourceObjects);

        for (SourceContainer sourceContainer : sourceContainers) {
            TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
            // Only policy containers and containers whose vid is of Nutanix type are scanned;
            // others are skipped, and nothing is removed from sourceVidSet on their behalf.
            if (!isPolicyContainer(sourceContainer.getSourceVid()) && sourceLuTypeInfo.getHvType() != CommonConstants.HvType.NUTANIX) {
                continue;
            }

            Identifiable sourceLu = InventoryUtils.get(gr, sourceContainer.getSourceVid());
            // A container whose inventory object no longer exists is logged as an error and
            // skipped, not treated as a failure.
            if (sourceLu == null) {
                alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", sourceContainer.getSourceVid());
                continue;
            }

            List<com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine> candidateList;
            // Policy containers take candidates from the parent's policy rule group; other
            // containers take the VMs of their cluster.
            if (isPolicyContainer(sourceContainer.getSourceVid())) {
                candidateList = collectObjectsByPolicyRuleGroup(sourceParent);
            } else {
                candidateList = collectChildVirtualMachines(sourceLu);
            }

            // This mapping is restricted to the current container, so VMs already listed under it
            // are left as they are.
            Map<String, ? extends SourceObject> currentLuSourceVidSet = getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);
            for (com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine vm : candidateList) {
                String sourceVid = InventoryTypeService.toVid(vm);
                sourceVidSet.remove(sourceVid);

                // There are three outcomes: already under this container, directly excluded, or
                // considered for a move or creation; the first two do nothing.
                if (currentLuSourceVidSet.containsKey(sourceVid)) {
                    // already under this source lu
                } else if (excludedVidList.contains(sourceVid)) {
                    // explicitly excluded
                } else {
                    Set<String> parentVidList = virtualMachineService.collectParents(vm);
                    // A VM is also skipped when any vid returned by collectParents for it is in
                    // the excluded list.
                    if (Collections.disjoint(excludedVidList, parentVidList)) {
                        // scan from other source lu for equal source item
                        SourceObject existingJo = mappings.get(sourceVid);
                        // An existing source object for this vid is offered the next position, and
                        // when it is moved that position is used up. Otherwise a new item may be
                        // created.
                        if (handleExistingSourceObjectMoveToAnotherSourceContainer(existingJo, job, vm, sourceLu, sourceContainer, lastPosition + 1)) {
                            lastPosition++;
                        } else {
                            // creating new source item
                            // check auto-add options
                            if (!vm.getSupported()) {
                                alerter.l7info(Options.prefixedBy(sourceParent), "nutanix.services.job.ict.cannot.add", vm.getName());
                            } else if (!vm.isAccessible()) {
                                alerter.l7info(Options.prefixedBy(sourceParent), "nutanix.services.job.ict.cannot.add2", vm.getName(), sourceLu.getName());
                            } else if (vm.hasAllVolumeGroupDisk()) {
                                alerter.l7info(Options.prefixedBy(sourceParent), "nutanix.services.job.ict.cannot.add3", vm.getName());
                            } else if (vm.hasAllSharedDisk()) {
                                alerter.l7info(Options.prefixedBy(sourceParent), "nutanix.services.job.ict.cannot.add4", vm.getName());
                            } else if (ictOperationUtilityService.shouldSkipNewSourceItem()) {

                            } else {
                                int position = lastPosition + 1;

                                // New items are created only for Job parents of type BACKUP; any
                                // other parent or type throws, which run wraps into
                                // IctServiceException.
                                if (sourceParent instanceof Job) {
                                    switch (job.getType()) {
                                        case BACKUP:
                                            // The container's first target vid is the default
                                            // storage. When detectTargetVid returns a pair, its
                                            // first value becomes the target vid and its second
                                            // replaces the storage vid.
                                            String targetStorageVid = sourceContainer.getTargetVid().get(0);
                                            String targetVid = null;
                                            Pair<String, String> targetVidTargetStorageVidPair = detectTargetVid(sourceContainer, vm, targetStorageVid, job.getJobOptions().isMapNewSourceItem(), logPrefixOptions);
                                            if (targetVidTargetStorageVidPair != null) {
                                                targetVid = targetVidTargetStorageVidPair.getOne();
                                                targetStorageVid = targetVidTargetStorageVidPair.getTwo();
                                            }

                                            // The VM's virtual disks are passed as vids, and the
                                            // application-aware flag is true unless the job's mode
                                            // is NONE.
                                            SourceObject sourceObject = constructSourceObjectForVm(
                                                    sourceParent, sourceContainer, sourceVid, position, vm.getName(),
                                                    null, targetStorageVid, null, null,
                                                    null, InventoryTypeService.toVidArray(vm.getVirtualDisks())
                                                    , null, job.getJobOptions().getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE, null, targetVid
                                            );

                                            // Only a non-null source object is attached, takes its
                                            // position and raises the info log and the lazy
                                            // auto-added warning alarm.
                                            if (sourceObject != null) {
                                                addSourceObjectToParent(sourceParent, sourceObject);

                                                lastPosition++;
                                                alerter.l7info(logPrefixOptions, "services.ict.add.ict4", vm.getName(), sourceVid, sourceLu.getName(), sourceContainer.getSourceVid());
                                                alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, new SourceItemAutoAddedToJobAlarm(job, vm, eventRenderingService.describe(EventConstants.ACTIVITY.NONE, vm.getHvType(), InventoryTypeService.toVid(vm))));
                                            }
                                            break;

                                        default:
                                            throw new FeatureNotSupportedException();
                                    }
                                } else if (sourceParent instanceof SiteRecoveryAction) {
                                    SiteRecoveryAction action = (SiteRecoveryAction) sourceParent;
                                    switch (action.getType()) {
                                        default:
                                            throw new FeatureNotSupportedException("Not support action type: " + action.getType());
                                    }
                                } else {
                                    throw new FeatureNotSupportedException();
                                }
                            }
                        }
                    }
                }

            }
        }

        // Items whose vids were not seen under any scanned container are handled as moved out of
        // their source LU.
        handleVmMovedOutOfSlu(sourceParent, CollectionUtils.collect(mappings, sourceVidSet));

        // The parent is saved and flushed once, after all containers, inside the surrounding
        // transaction.
        gr.saveAndFlush(sourceParent);
    }

    private List<com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine> collectChildVirtualMachines(Identifiable parent) throws NutanixDiscoveryServiceException {
        // Only clusters can list child VMs; any other container object throws
        // FeatureNotSupportedException.
        if (parent instanceof NutanixCluster) {
            return virtualMachineService.getByCluster((NutanixCluster) parent);
        } else {
            throw new FeatureNotSupportedException();
        }
    }
}
