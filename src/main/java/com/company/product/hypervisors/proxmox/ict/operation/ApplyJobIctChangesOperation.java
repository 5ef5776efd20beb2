/*
 * Applies inventory changes to Proxmox backup, replication, recovery and flash-boot jobs. run
 * reattaches the job and dispatches on its type: backup jobs, and replication jobs not fed from
 * backups, scan live Proxmox hosts, clusters or policy containers for VMs the job lacks, while
 * recovery, flash-boot, tape-recovery and backup-fed replication jobs use inherited repository or
 * tape handlers. Each newly found VM is either added as a new source object, or, when it looks
 * like a migrated copy of a vanished VM with the same VM id, takes over that VM's existing job
 * object. Locks taken on jobs during such takeovers accumulate in one list and are released in a
 * finally block after the job is saved.
 */
package com.company.product.hypervisors.proxmox.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.SourceItemAutoAddedToJobAlarm;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ProxmoxApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private HostService hostService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private JobService jobService;

    @Autowired
    private JobObjectService jobObjectService;

    @Autowired
    private LockService lockService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    /**
     * One static owner is shared by every migration lock this class requests.
     */
    private static LockOwner MIGRATION_LOCK_OWNER = LockOwner.create("Proxmox VM migration");

    /**
     * Only these job types look for migrated VMs; for any other type
     * findCandidateJobObjectForMigration returns null without querying anything.
     */
    private static List<Job.TYPE> ALLOW_MIGRATION_TRACKING_JOB_TYPES = CollectionUtils.arl(Job.TYPE.BACKUP, Job.TYPE.REPLICATION);

    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        try {
            // A JOB_RUN reason returns at once, so no membership or modification handling happens
            // for it.
            if (IctService.REASON.JOB_RUN.equals(reason)) {
                return;
            }
            // The reattached job replaces the argument, so the type switch, the scans and the
            // final save all work on the returned instance.
            job = gr.reattach(job);
            List<? extends SourceContainer> sourceContainers = job.getContainers();
            List<? extends SourceObject> sourceObjects = job.getObjects();
            List<String> excludedVidList = job.getJobOptions().getExcludedVid();
            // Backup jobs and replication jobs not fed from backups scan live inventory; recovery,
            // flash boot and backup-fed replication scan repositories; tape recovery has its own
            // handler. Any other type throws, and the throw is wrapped below.
            switch (job.getType()) {
                case BACKUP:
                    handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, modifications);
                    break;
                case RECOVERY_VMS:
                case FLASH_BOOT:
                    handleRepositoryAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    handleTapeAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
                    break;
                case REPLICATION:
                    if (jobService.isReplicationFromBackup(job)) {
                        handleRepositoryAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
                    } else {
                        handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, modifications);
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
            }

            // This runs after the membership scan, so modification items removed during a VM
            // takeover get no event handling.
            if (modifications != null && !modifications.isEmpty()) {
                handleModificationEvents(modifications);
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications)
            throws IctServiceException {
        // Site recovery actions are not handled for Proxmox; this always throws.
        throw new FeatureNotSupportedException();
    }

    @Override
    protected boolean handleVmNewDiskAdded(Identifiable sourceObjectParent, SourceObject sourceObject, VmNewDiskAddedAlarm event) throws Exception {
        // A remapped disk copies the type and targets of its existing mapping. Otherwise the best
        // storage is detected, and if none is found, the object's target storage path is used as a
        // raw target with a null target vid. Both paths return true.
        String sourceIdentifier = getDiskIdentifier(event.getDiskVid());
        if (event.isRemapped()) {
            ComponentMapping existingMapping = event.getExistingMapping();
            sourceObject.addNewComponentMapping(event.getDiskVid(), existingMapping.getType(), existingMapping.getTargetVid(), existingMapping.getTarget(), sourceIdentifier);
        } else {
            Storage bestStorage = ictOperationUtilityService.detectBestStorage(event.getDiskVid(), sourceObjectParent, sourceObject);
            String targetVid = null;
            String target = null;
            if (bestStorage != null) {
                // The detected storage is cast to Identifiable so it can be turned into a vid.
                targetVid = InventoryTypeService.toVid((Identifiable) bestStorage);
            } else {
                target = sourceObject.getTargetStoragePath();
            }
            sourceObject.addNewComponentMapping(event.getDiskVid(), ComponentMapping.MAPPING_TYPE.NORMAL, targetVid, target, sourceIdentifier);
        }
        return true;
    }

    private void handleInventoryItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects, List<String> excludedVidList, List<IctModificationItem> modifications) throws Exception {
        List<LockResult> locks = new ArrayList<>();
        try {
            // New objects go after the highest existing position; lastPosition grows only when an
            // object is actually placed, so positions stay consecutive.
            int lastPosition = getMaxPosition(sourceContainers, sourceObjects);
            // A null container maps every source object of the job. sourceVidSet starts with all
            // of them, and each VM seen under a scanned container is removed, so the vids left at
            // the end are treated as moved out.
            Map<String, ? extends SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
            Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
            // Target vids are collected so that VMs the job itself uses as targets are not added
            // as sources.
            Set<String> targetVidSet = getTargetVidSet(sourceObjects);
            Job job = ictOperationUtilityService.getJob(sourceParent);
            Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);
            Job.TYPE jobType = job.getType();
            // Moves of one container under another are settled before the per-container scan reads
            // the containers.
            handleSourceLuMoveUnderAnotherSourceLu(sourceParent, sourceContainers, sourceObjects);
            for (SourceContainer sourceContainer : sourceContainers) {
                TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
                // Only policy containers and Proxmox containers are scanned; containers of other
                // hypervisor types are skipped silently.
                if (isPolicyContainer(sourceContainer.getSourceVid()) || sourceLuTypeInfo.getHvType() == CommonConstants.HvType.PROXMOX) {
                    Identifiable sourceLu = InventoryUtils.get(gr, sourceContainer.getSourceVid());
                    // A container that no longer resolves is logged and skipped, so the VMs it
                    // held stay in sourceVidSet and reach the moved-out handling.
                    if (sourceLu == null) {
                        alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", sourceContainer.getSourceVid());
                        continue;
                    }

                    List<VirtualMachine> candidateList;
                    // A policy container draws candidates from the policy rule group of the whole
                    // parent; a host or cluster container draws its child VMs.
                    if (isPolicyContainer(sourceContainer.getSourceVid())) {
                        candidateList = collectObjectsByPolicyRuleGroup(sourceParent);
                    } else {
                        candidateList = collectChildVirtualMachines(sourceLu, excludedVidList);
                    }

                    // This mapping holds only the objects under the current container; a VM
                    // already there is left unchanged.
                    Map<String, ? extends SourceObject> currentLuSourceVidSet = getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);
                    for (VirtualMachine vm : candidateList) {
                        String sourceVid = InventoryTypeService.toVid(vm);
                        // Removal happens before every check, so a VM seen under any scanned
                        // container counts as still present even if it is skipped later.
                        sourceVidSet.remove(sourceVid);
                        if (currentLuSourceVidSet.containsKey(sourceVid)) {
                            continue;
                        }

                        if (isBeingUsedAsTarget(sourceVid, targetVidSet, logPrefixOptions, vm.getName())) {
                            continue;
                        }

                        if (isVmTempForScreenshotVerification(vm.getName())) {
                            continue;
                        }

                        // A VM is excluded either by its own vid or when any of its parent vids is
                        // in the excluded list.
                        if (excludedVidList.contains(sourceVid)) {
                            continue;
                        } else {
                            Set<String> parentVidList = virtualMachineService.collectParents(vm);
                            if (!Collections.disjoint(excludedVidList, parentVidList)) {
                                continue;
                            }
                        }

                        SourceObject existingSourceObject = mappings.get(sourceVid);
                        // If the VM already belongs to the job under another container, it is
                        // moved here at the next position instead of being added twice.
                        if (handleExistingSourceObjectMoveToAnotherSourceContainer(existingSourceObject, job, vm, sourceLu, sourceContainer, lastPosition + 1)) {
                            lastPosition++;
                            continue;
                        }

                        // Unsupported and inaccessible VMs are only logged; an inaccessible VM
                        // whose condition is not-found also loses its execution steps in this job.
                        if (!vm.getSupported()) {
                            alerter.l7info(logPrefixOptions, "proxmox.services.job.ict.cannot.add", vm.getName());
                            continue;
                        }

                        if (!vm.isAccessible()) {
                            alerter.l7info(logPrefixOptions, "proxmox.services.job.ict.cannot.add2", vm.getName(), sourceLu.getName());
                            if (vm.getCondition().isNotFound()) {
                                jobExecutionStepService.removeByJobAndSource(job, InventoryTypeService.toVid(vm));
                            }
                            continue;
                        }

                        int position = lastPosition + 1;

                        // Only a Job parent can gain new VMs; any other parent kind throws.
                        if (sourceParent instanceof Job) {

                            // a VM that was migrated keeps its existing job object instead of being added anew
                            JobObject migrateJobObjectCandidate = findCandidateJobObjectForMigration(vm, jobType);
                            if (migrateJobObjectCandidate != null) {
                                // The old vid is read before the move, because
                                // moveJobObjectToOtherJob overwrites the object's source vid.
                                String oldSourceVid = migrateJobObjectCandidate.getSourceVid();
                                if (moveJobObjectToOtherJob(job, migrateJobObjectCandidate, sourceContainer, sourceLu, vm, position, locks)) {
                                    lastPosition++;
                                    // If the moved object was already in this job under its old
                                    // vid, the mapping is rebuilt from the updated objects so the
                                    // stale vid no longer points at it.
                                    if (mappings.containsKey(oldSourceVid)) {
                                        mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
                                    }
                                    if (modifications != null) {
                                        // Only the first modification item for the old vid is
                                        // removed, so its events are not handled after the object
                                        // now tracks the new VM.
                                        Iterator<IctModificationItem> iterator = modifications.iterator();
                                        while (iterator.hasNext()) {
                                            IctModificationItem modificationItem = iterator.next();
                                            if (modificationItem.getSourceObject().getSourceVid().equals(oldSourceVid)) {
                                                iterator.remove();
                                                break;
                                            }
                                        }
                                    }
                                }
                                // The loop moves on whether or not the takeover succeeded; a VM
                                // whose owning job cannot be locked is not added as a new object
                                // in this pass.
                                continue;
                            }

                            // The utility service can veto adding new source items; a skipped VM
                            // gets no object, log line or alarm.
                            if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
                                continue;
                            }

                            SourceObject sourceObject = addVmToJob(vm, job, sourceContainer, position, logPrefixOptions);
                            if (sourceObject != null) {
                                addSourceObjectToParent(sourceParent, sourceObject);
                                lastPosition++;
                                alerter.l7info(logPrefixOptions, "services.ict.add.ict4", vm.getName(), sourceVid, sourceLu.getName(), sourceContainer.getSourceVid());
                                // Each auto-added VM raises a lazy warning alarm carrying a
                                // rendered description of the VM.
                                alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, new SourceItemAutoAddedToJobAlarm(job, vm, eventRenderingService.describe(EventConstants.ACTIVITY.NONE, vm.getHvType(), InventoryTypeService.toVid(vm))));
                            }

                        } else {
                            throw new FeatureNotSupportedException();
                        }
                    }
                }
            }
            // Objects whose vids were never seen under a scanned container are handed over as
            // moved out of their containers.
            handleVmMovedOutOfSlu(sourceParent, CollectionUtils.collect(mappings, sourceVidSet));
            // The parent is saved and flushed while the migration locks are still held.
            gr.saveAndFlush(sourceParent);
        } finally {
            // Locks gathered by moveJobObjectToOtherJob are released here even when the scan
            // throws.
            lockService.unlock(locks);
        }
    }

    private boolean moveJobObjectToOtherJob(Job job, JobObject jobObject, SourceContainer sourceContainer, Identifiable sourceLu, VirtualMachine vm,
                                            int position, List<LockResult> locks) throws Exception {
        // The owning job may be this same job when the VM's old object already belongs to it.
        Job migrateJob = jobObjectService.getJob(jobObject);
        // An exclusive lock on the owning job is needed first; if it is refused, the blocking
        // activity is logged and false is returned with the object left untouched.
        LockResult lock = lockService.lock(LockRequest.exclusive(migrateJob, MIGRATION_LOCK_OWNER, true, LockingConstants.LOCK_REASON.APPLY_ICT));
        if (lock.notGranted()) {
            alerter.l7info("services.job.ict.cannot.lock", migrateJob.getName(), LockUtils.getBlockingActivity(lock, gr));
            return false;
        }
        // The lock is not released here; it joins the caller's list, which is unlocked in the
        // caller's finally block.
        locks.add(lock);

        boolean isSameJob = migrateJob.getId().equals(job.getId());

        String oldSourceVid = jobObject.getSourceVid();
        String newSourceVid = InventoryTypeService.toVid(vm);
        // Job, vid and position are updated before the disk mappings, which are then matched
        // against the new VM's disks.
        jobObject.setJob(job).setSourceVid(newSourceVid).setPosition(position);
        updateJobObjectMappings(jobObject, vm);

        // Within the same job, execution steps are renamed to the new vid; when the object comes
        // from another job, that job's steps for the old vid are removed instead.
        if (isSameJob) {
            jobExecutionStepService.updateSourceVid(job, oldSourceVid, newSourceVid);
        } else {
            jobExecutionStepService.removeByJobAndSource(migrateJob, oldSourceVid);
        }
        // The object is placed under the current container at the given position; the boolean
        // result is not used.
        handleExistingSourceObjectMoveToAnotherSourceContainer(jobObject, job, vm, sourceLu, sourceContainer, position);
        // Only an object taken from another job is added to this job's objects, since an object
        // from the same job is already there.
        if (!isSameJob) {
            addSourceObjectToParent(job, jobObject);
        }
        return true;
    }

    private void updateJobObjectMappings(JobObject jobObject, VirtualMachine vm) {
        List<VirtualDisk> disks = vm.getVirtualDisks();
        // Disks are keyed by name; if two disks share a name, the later one wins.
        Map<String, VirtualDisk> diskNameDiskMap = new HashMap<>(disks.size());
        for (VirtualDisk disk : disks) {
            diskNameDiskMap.put(disk.getName(), disk);
        }
        Iterator<JobObjectComponentMapping> iterator = jobObject.getComponentMappings().iterator();
        while (iterator.hasNext()) {
            JobObjectComponentMapping mapping = iterator.next();
            // Mappings whose source is not a virtual disk are kept unchanged.
            if (!InventoryTypeService.isVirtualDisk(mapping.getSourceVid())) {
                continue;
            }
            VirtualDisk mappingDisk = InventoryUtils.get(gr, mapping.getSourceVid());
            // Disks are matched by name: a mapping for the old VM's disk named A is repointed to
            // the new VM's disk named A. A mapping whose old disk no longer resolves, or has no
            // same-named disk, is removed.
            if (mappingDisk != null && diskNameDiskMap.containsKey(mappingDisk.getName())) {
                VirtualDisk sameNameDisk = diskNameDiskMap.get(mappingDisk.getName());
                mapping.setSourceVid(InventoryTypeService.toVid(sameNameDisk));
            } else {
                iterator.remove();
            }
        }
    }

    private SourceObject addVmToJob(VirtualMachine vm, Job job, SourceContainer sourceContainer, int position, Options logPrefixOptions) {
        SourceObject sourceObject;
        Job.TYPE jobType = job.getType();
        JobOptions jobOptions = job.getJobOptions();
        switch (jobType) {
            case BACKUP:

                // A backup object defaults to the container's first target vid as storage;
                // detectTargetVid can override both the target vid and the storage vid.
                String targetStorageVid = sourceContainer.getTargetVid().get(0);
                String targetVid = null;
                Pair<String, String> targetVidTargetStorageVidPair = detectTargetVid(sourceContainer, vm, targetStorageVid, job.getJobOptions().isMapNewSourceItem(), logPrefixOptions);
                if (targetVidTargetStorageVidPair != null) {
                    // In the returned pair, the first value is the target vid and the second the
                    // target storage vid.
                    targetVid = targetVidTargetStorageVidPair.getOne();
                    targetStorageVid = targetVidTargetStorageVidPair.getTwo();
                }

                sourceObject = constructSourceObjectForVm(
                        job,
                        sourceContainer,
                        InventoryTypeService.toVid(vm),
                        position,
                        vm.getName(),
                        null,
                        targetStorageVid,
                        null,
                        null,
                        null,
                        InventoryTypeService.toVidArray(vm.getVirtualDisks()),
                        null,
                        jobOptions.getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE,
                        null,
                        targetVid,
                        null
                );
                break;
            case REPLICATION:
                // A replication object takes the container's first and second target vids, so the
                // container needs at least two entries or get throws.
                List<String> targetVidList = sourceContainer.getTargetVid();
                sourceObject = constructSourceObjectForVm(
                        job,
                        sourceContainer,
                        InventoryTypeService.toVid(vm),
                        position,
                        jobOperationUtilityService.createTargetObjectName(jobType, jobOptions.getNamingType(), vm.getName(), vm.getName()),
                        targetVidList.get(0),
                        targetVidList.get(1),
                        null,
                        null,
                        null,
                        InventoryTypeService.toVidArray(vm.getVirtualDisks()),
                        null,
                        jobOptions.getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE,
                        null,
                        null,
                        null
                );
                break;
            default:
                throw new FeatureNotSupportedException("job type is not supported: " + jobType);
        }
        return sourceObject;
    }

    private JobObject findCandidateJobObjectForMigration(VirtualMachine vm, Job.TYPE jobType) throws ProxmoxDiscoveryServiceException, HypervisorDiscoveryServiceException, JobServiceException {
        JobObject migrateJobObjectCandidate = null;
        // A candidate exists only when exactly one other VM shares this VM's id, that VM no longer
        // exists on the hypervisor, and exactly one job object of this job type refers to it; with
        // two such VMs or two job objects, null is returned.
        if (ALLOW_MIGRATION_TRACKING_JOB_TYPES.contains(jobType)) {
            List<VirtualMachine> sameInstanceIdVms = virtualMachineService.getByVmIdExceptCurrentVm(vm);
            if (sameInstanceIdVms.size() == 1) {
                VirtualMachine migratedVmCandidate = sameInstanceIdVms.get(0);
                if (!hypervisorDiscoveryService.exists(migratedVmCandidate)) {
                    // The vanished VM is marked NOT_FOUND even when no single job object is found.
                    virtualMachineService.setVmCondition(migratedVmCandidate, Hierarchical.CONDITION.NOT_FOUND, null);
                    String vmVid = InventoryTypeService.toVid(migratedVmCandidate);
                    List<JobObject> jobObjectCandidates = jobService.collectJobObjectsBySourceVidAndJobType(vmVid, jobType);
                    if (jobObjectCandidates.size() == 1) {
                        migrateJobObjectCandidate = jobObjectCandidates.get(0);
                    }
                }
            }
        }
        return migrateJobObjectCandidate;
    }

    private List<VirtualMachine> collectChildVirtualMachines(Identifiable parent, List<String> excludedVidList) throws ProxmoxDiscoveryServiceException {
        // A host yields all its VMs, with exclusions checked by the caller; a cluster first drops
        // excluded hosts from the list it got back, then yields the VMs of the remaining hosts.
        if (parent instanceof ProxmoxHost) {
            return virtualMachineService.getByHost((ProxmoxHost) parent);
        } else if (parent instanceof ProxmoxCluster) {
            List<ProxmoxHost> hosts = hostService.getByCluster((ProxmoxCluster) parent);
            hosts.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
            return virtualMachineService.getByHosts(hosts);
        } else {
            // Containers other than hosts and clusters throw.
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * Recovery objects take the container's target vids at indices 0, 1 and 2 as positional
     * targets, and the disk and NIC vids of the backup's last savepoint, or nulls when there is no
     * savepoint.
     */
    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer,
                                                            String sourceVid, int position, String targetName, BackupObject bo) {
        Savepoint savepoint = bo.getLastSavepoint();
        return constructSourceObjectForVm(sourceParent
                , sourceContainer, sourceVid, position, targetName
                , sourceContainer.getTargetVid().get(0)
                , sourceContainer.getTargetVid().get(1)
                , null
                , sourceContainer.getTargetVid().get(2)
                , null
                , savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualDisks()) : null
                , savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualNics()) : null, false, null, null, null);
    }

    /**
     * Flash-boot objects use the same argument layout as recovery objects, so the container needs
     * at least three target vids.
     */
    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        Savepoint savepoint = bo.getLastSavepoint();
        return constructSourceObjectForVm(sourceParent
                , sourceContainer, sourceVid, position, targetName
                , sourceContainer.getTargetVid().get(0)
                , sourceContainer.getTargetVid().get(1)
                , null
                , sourceContainer.getTargetVid().get(2)
                , null
                , savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualDisks()) : null
                , savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualNics()) : null, false, null, null, null);
    }

    /**
     * Failover objects carry only the source vid, position and target name, with every target,
     * disk and NIC argument null.
     */
    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        return constructSourceObjectForVm(sourceParent
                , sourceContainer, sourceVid, position, targetName
                , null
                , null
                , null
                , null
                , null
                , null
                , null, false, null, null, null);
    }

    /**
     * Failback objects target the container's target LU vid and target path, and list the current
     * disks of the given VM.
     */
    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        return constructSourceObjectForVm(sourceParent
                , sourceContainer, sourceVid, position, targetName
                , sourceContainer.getTargetLuVid()
                , null
                , sourceContainer.getTargetPath()
                , null
                , null
                , InventoryTypeService.toVidArray(vm.getVirtualDisks())
                , null, false, null, null, null);
    }

    /**
     * Replication from backup builds its objects exactly like recovery.
     */
    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        return constructSourceObjectForRecovery(sourceParent, sourceContainer, sourceVid, position, targetName, bo);
    }

    /**
     * For flash boot, replication, failback and failover jobs, a source that resolves to a VM
     * template backup is skipped; an unresolved source or any other job type gives false.
     */
    @Override
    protected boolean isSkipAddSourceVmTemplateToParent(SourceObject sourceObject, Job job){
        Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
        switch (job.getType()){
            case FLASH_BOOT:
            case REPLICATION:
            case REPLICA_FAILBACK:
            case REPLICA_FAILOVER:
                if (sourceItem != null && isVmTemplateBackup(sourceItem)){
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Only backup objects can count as templates; any other inventory item gives false.
     */
    private boolean isVmTemplateBackup(Identifiable sourceItem) {
        return (sourceItem instanceof BackupObject) && ((BackupObject) sourceItem).isVmTemplate();
    }

}
