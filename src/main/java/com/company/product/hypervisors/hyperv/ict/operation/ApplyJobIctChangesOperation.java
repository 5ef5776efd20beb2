/*
 * Reconciles the source items of Hyper-V jobs and site recovery actions with the current
 * inventory, once a tracked change has happened. The two entry points, run and
 * runOnSiteRecoveryAction, pick a handler from the job or action type and the reason. Then they
 * pass any leftover modification items to handleModificationEvents. handleInventoryItemsMovements
 * walks each policy or Hyper-V container and collects candidate VMs. For each VM that is new to a
 * job, it either takes over the job object of a migrated VM with the same instance ID, or builds a
 * new source object through addVmToJob. Exclusive locks taken on other jobs during that takeover
 * go into one list, which is released in a finally block after the parent is saved. The construct*
 * overrides map recovery, flash boot, failover, failback and replication-from-backup inputs onto
 * the positional arguments of constructSourceObjectForVm.
 */
package com.company.product.hypervisors.hyperv.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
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

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("HypervApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private HostService hostService;

    @Autowired
    private PathService pathService;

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
     * Owner label for the exclusive locks that moveJobObjectToOtherJob takes on the job currently
     * holding a migrated VM's job object. It is static, so one instance is shared by every call.
     */
    private static LockOwner MIGRATION_LOCK_OWNER = LockOwner.create("Hyper-V VM migration");

    /**
     * Only these job types search for a migrated VM's job object. For any other type,
     * findCandidateJobObjectForMigration returns null without querying anything.
     */
    private static List<Job.TYPE> ALLOW_MIGRATION_TRACKING_JOB_TYPES = CollectionUtils.arl(Job.TYPE.BACKUP, Job.TYPE.REPLICATION);

    /**
     * Any Throwable, including the unsupported-type exception below, is wrapped in
     * IctServiceException. Because rollbackFor covers Throwable, every change made during the call
     * is rolled back.
     */
    @Override
    @Transactional(rollbackFor = Throwable.class, readOnly = false)
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        try {
            // Reconciliation is skipped entirely for job runs; nothing is changed for that reason.
            if (IctService.REASON.JOB_RUN.equals(reason)) {
                return;
            }
            job = gr.reattach(job);
            List<? extends SourceContainer> sourceContainers = job.getContainers();
            List<? extends SourceObject> sourceObjects = job.getObjects();
            // handleInventoryItemsMovements calls contains on this list without a null check, so
            // on the backup and replication paths it must not be null.
            List<String> excludedVidList = job.getJobOptions().getExcludedVid();
            switch (job.getType()) {
                case REPLICATION: {
                    // Replication that reads from a backup takes its source items from the
                    // repository and job groups, not from hypervisor inventory.
                    if (jobService.isReplicationFromBackup(job)) {
                        handleRepositoryAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
                    } else {
                        handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, modifications);
                    }
                    break;
                }
                case BACKUP: {
                    handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, modifications);
                    break;
                }
                case FLASH_BOOT:
                case RECOVERY_VMS: {
                    handleRepositoryAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
                    break;
                }
                case RECOVERY_VMS_FROM_TAPE: {
                    handleTapeAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
                    break;
                }
                case REPLICA_FAILOVER:
                case REPLICA_FAILBACK:
                    handleJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, false);
                    break;
                default: {
                    throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
                }
            }
            // This runs after the movement handlers on purpose. handleInventoryItemsMovements
            // removes the item of any job object it migrated, so no event is raised for a source
            // VID that no longer exists in the job.
            if (modifications != null && !modifications.isEmpty()) {
                handleModificationEvents(modifications);
            }

        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Unlike run, the JOB_RUN check sits outside the try, so that early return is never wrapped.
     * Each action type reacts only to its listed reasons. Any other reason leaves the switch with
     * no change, but pending modifications are still handled. For example, HYPERV_FAILOVER with
     * AFTER_HYPERVISOR_DISCOVERY only processes modifications.
     */
    @Override
    @Transactional(rollbackFor = Throwable.class, readOnly = false)
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        if (IctService.REASON.JOB_RUN.equals(reason)) {
            return;
        }
        try {
            action = gr.reattach(action);
            List<? extends SourceContainer> sourceContainers = action.getContainers();
            List<? extends SourceObject> sourceObjects = action.getObjects();
            List<String> excludedVidList = action.getExcludedVid();
            switch (action.getType()) {
                case HYPERV_START_VM:
                case HYPERV_STOP_VM:
                    // Start and stop actions follow live inventory, so only a discovery or a
                    // replication run can change their VM set.
                    if (reason.equals(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY) || reason.equals(IctService.REASON.AFTER_REPLICATION_JOB_RUN)) {
                        handleInventoryItemsMovements(action, sourceContainers, sourceObjects, excludedVidList, modifications);
                    }
                    break;
                case HYPERV_FAILOVER:
                    // Failover items follow job groups, so only group changes, replication runs or
                    // site recovery runs trigger a refresh.
                    if (reason.equals(IctService.REASON.AFTER_JOB_GROUP_CHANGE) || reason.equals(IctService.REASON.AFTER_REPLICATION_JOB_RUN) || reason.equals(IctService.REASON.AFTER_SITE_RECOVERY_RUN)) {
                        handleJobGroupItemsMovements(action, sourceContainers, sourceObjects, excludedVidList, false);
                    }
                    break;
                case HYPERV_FAILBACK:
                    if (reason.equals(IctService.REASON.AFTER_JOB_GROUP_CHANGE) || reason.equals(IctService.REASON.AFTER_REPLICA_FAILOVER_JOB_RUN) || reason.equals(IctService.REASON.AFTER_SITE_RECOVERY_RUN)) {
                        handleJobGroupItemsMovements(action, sourceContainers, sourceObjects, excludedVidList, false);
                    }
                    break;
                default: {
                    throw new FeatureNotSupportedException("unsupported action type: " + action.getType());
                }
            }
            if (modifications != null && !modifications.isEmpty()) {
                handleModificationEvents(modifications);
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * A remapped disk copies the type and targets of the existing mapping. Otherwise the best
     * storage is detected. A Path storage yields both a target VID and its name as the target. Any
     * other storage yields only the VID. If no storage is found, the target VID stays null and the
     * source object's target storage path is used instead. The method returns true in every case
     * that does not throw.
     */
    @Override
    protected boolean handleVmNewDiskAdded(Identifiable sourceObjectParent, SourceObject sourceObject, VmNewDiskAddedAlarm event) throws Exception {
        String sourceIdentifier = getDiskIdentifier(event.getDiskVid());
        if (event.isRemapped()) {
            ComponentMapping existingMapping = event.getExistingMapping();
            sourceObject.addNewComponentMapping(event.getDiskVid(), existingMapping.getType(), existingMapping.getTargetVid(), existingMapping.getTarget(), sourceIdentifier);
        } else {
            Storage bestStorage = ictOperationUtilityService.detectBestStorage(event.getDiskVid(), sourceObjectParent, sourceObject);

            String targetVid = null;
            String target = null;
            if (bestStorage != null) {
                targetVid = InventoryTypeService.toVid((Identifiable) bestStorage);
                if (bestStorage instanceof Path) {
                    target = bestStorage.getName();
                }
            } else {
                target = sourceObject.getTargetStoragePath();
            }
            sourceObject.addNewComponentMapping(event.getDiskVid(), ComponentMapping.MAPPING_TYPE.NORMAL, targetVid, target, sourceIdentifier);
        }
        return true;
    }

    /**
     * sourceVidSet starts with every source VID of the parent. Each VM found under any container
     * is removed from it, and what remains is passed to handleVmMovedOutOfSlu. Positions grow from
     * the current maximum by one for each added or moved item. For example, with a maximum of 4,
     * two new VMs get positions 5 and 6. Locks gathered during migrations are released in the
     * finally block, even if saving fails.
     */
    private void handleInventoryItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects, List<String> excludedVidList, List<IctModificationItem> modifications) throws Exception {
        List<LockResult> locks = new ArrayList<>();
        try {
            int lastPosition = getMaxPosition(sourceContainers, sourceObjects);
            // A null container means all source objects of the parent are mapped, not only those
            // of one container.
            Map<String, ? extends SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
            Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
            // Target VIDs are collected so that VMs that are themselves targets of this parent are
            // never added back as sources.
            Set<String> targetVidSet = getTargetVidSet(sourceObjects);
            Job job = ictOperationUtilityService.getJob(sourceParent);
            Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);
            Job.TYPE jobType = job.getType();
            handleSourceLuMoveUnderAnotherSourceLu(sourceParent, sourceContainers, sourceObjects);
            for (SourceContainer sourceContainer : sourceContainers) {
                TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
                // Containers that are neither policy containers nor Hyper-V inventory are skipped
                // without a log entry.
                if ((isPolicyContainer(sourceContainer.getSourceVid()) || sourceLuTypeInfo.getHvType() == CommonConstants.HvType.HYPERV)) {
                    Identifiable sourceLu = InventoryUtils.get(gr, sourceContainer.getSourceVid());
                    if (sourceLu == null) {
                        alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", sourceContainer.getSourceVid());
                        continue;
                    }

                    List<VirtualMachine> candidateList;
                    if (isPolicyContainer(sourceContainer.getSourceVid())) {
                        // Policy containers get their VMs from the parent's policy rule groups,
                        // not from inventory children.
                        candidateList = collectObjectsByPolicyRuleGroup(sourceParent);
                    } else {
                        candidateList = collectChildVirtualMachines(sourceLu, excludedVidList);
                    }

                    Map<String, ? extends SourceObject> currentLuSourceVidSet = getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);

                    for (VirtualMachine vm : candidateList) {
                        String sourceVid = InventoryTypeService.toVid(vm);
                        // The VID is marked as seen before any skip check. A VM found anywhere is
                        // therefore never treated as moved out, even if it is skipped below.
                        sourceVidSet.remove(sourceVid);

                        if (currentLuSourceVidSet.containsKey(sourceVid) ||
                                isBeingUsedAsTarget(sourceVid, targetVidSet, logPrefixOptions, vm.getName()) ||
                                isVmTempForScreenshotVerification(vm.getName()) ||
                                excludedVidList.contains(sourceVid)) {
                            continue;
                        }

                        // A VM is also skipped when any of its ancestors is excluded. For example,
                        // an excluded host inside a cluster container hides all of that host's
                        // VMs.
                        Set<String> parentVidList = virtualMachineService.collectParents(vm);
                        if (!Collections.disjoint(excludedVidList, parentVidList)) {
                            continue;
                        }

                        SourceObject existingSourceObject = mappings.get(sourceVid);
                        // A true result means the existing object was moved into this container at
                        // the next position, so that position is consumed.
                        if (handleExistingSourceObjectMoveToAnotherSourceContainer(existingSourceObject, job, vm, sourceLu, sourceContainer, lastPosition + 1)) {
                            lastPosition++;
                            continue;
                        }
                        if (!vm.getSupported()) {
                            alerter.l7info(logPrefixOptions, "hyperv.services.job.ict.cannot.add", vm.getName());
                            continue;
                        }
                        if (!vm.isAccessible()) {
                            alerter.l7info(logPrefixOptions, "hyperv.services.job.ict.cannot.add2", vm.getName(), sourceLu.getName());
                            // A VM whose condition is not found also loses its execution steps in
                            // this job.
                            if (vm.getCondition().isNotFound()) {
                                jobExecutionStepService.removeByJobAndSource(job, InventoryTypeService.toVid(vm));
                            }
                            continue;
                        }

                        SourceObject sourceObject;
                        int position = lastPosition + 1;
                        if (sourceParent instanceof Job) {

                            JobObject migrateJobObjectCandidate = findCandidateJobObjectForMigration(vm, jobType);

                            if (migrateJobObjectCandidate != null) {
                                String oldSourceVid = migrateJobObjectCandidate.getSourceVid();
                                String newSourceVid = InventoryTypeService.toVid(vm);
                                // A successful move consumes a position. If the lock is refused,
                                // the VM is neither moved nor added in this pass, because the
                                // continue below runs in both cases.
                                if (moveJobObjectToOtherJob(job, migrateJobObjectCandidate, sourceContainer, sourceLu, vm, position, locks)) {
                                    lastPosition++;

                                    // The moved job object now carries the new VID, so the map is
                                    // rebuilt to match.
                                    if (mappings.containsKey(oldSourceVid)) {
                                        mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
                                    }

                                    // Only the first modification item for the old VID is dropped.
                                    // This keeps run from raising its event for an object that now
                                    // points to a different VM.
                                    if (modifications != null) {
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
                                continue;
                            }

                            if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
                                continue;
                            }
                            sourceObject = addVmToJob(vm, job, sourceContainer, position, logPrefixOptions);

                        } else if (sourceParent instanceof SiteRecoveryAction) {
                            if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
                                continue;
                            }
                            SiteRecoveryAction action = (SiteRecoveryAction) sourceParent;
                            switch (action.getType()) {
                                case HYPERV_START_VM:
                                case HYPERV_STOP_VM:
                                    sourceObject = constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, vm.getName(), null, null, null, null, null, null, null, false, null, null);
                                    break;
                                default:
                                    throw new FeatureNotSupportedException();
                            }
                        } else {
                            throw new FeatureNotSupportedException();
                        }

                        // The add log entry and the auto-added alarm are raised only when an
                        // object was actually built.
                        if (sourceObject != null) {
                            addSourceObjectToParent(sourceParent, sourceObject);
                            lastPosition++;
                            alerter.l7info(logPrefixOptions, "services.ict.add.ict4", vm.getName(), sourceVid, sourceLu.getName(), sourceContainer.getSourceVid());
                            alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, new SourceItemAutoAddedToJobAlarm(job, vm, eventRenderingService.describe(EventConstants.ACTIVITY.NONE, vm.getHvType(), InventoryTypeService.toVid(vm))));
                        }
                    }
                }
            }

            // Source VIDs that no container reported in this pass are handed over as moved out of
            // their container.
            handleVmMovedOutOfSlu(sourceParent, CollectionUtils.collect(mappings, sourceVidSet));

            // Saving happens inside the try, so the locks on other jobs are held until the flush
            // has finished.
            gr.saveAndFlush(sourceParent);
        } finally {
            lockService.unlock(locks);
        }

    }

    /**
     * Takes an exclusive lock on the job that owns the job object, which may be this same job. If
     * the lock is refused, it logs the blocking activity and returns false with nothing changed. A
     * granted lock is added to the caller's list, and the caller releases it. The object is
     * rebound to this job with the new VID and position, and its disk mappings are remapped. In
     * the same job, the execution steps are renamed to the new VID. From another job, the old
     * steps are removed and the object is added here.
     */
    private boolean moveJobObjectToOtherJob(Job job, JobObject jobObject, SourceContainer sourceContainer, Identifiable sourceLu, VirtualMachine vm, int position, List<LockResult> locks) throws Exception {
        Job migrateJob = jobObjectService.getJob(jobObject);
        LockResult lock = lockService.lock(LockRequest.exclusive(migrateJob, MIGRATION_LOCK_OWNER, true, LockingConstants.LOCK_REASON.APPLY_ICT));

        if (lock.notGranted()) {
            alerter.l7info("services.job.ict.cannot.lock", migrateJob.getName(), LockUtils.getBlockingActivity(lock, gr));
            return false;
        }
        locks.add(lock);

        boolean isSameJob = migrateJob.getId().equals(job.getId());
        String oldSourceVid = jobObject.getSourceVid();
        String newSourceVid = InventoryTypeService.toVid(vm);

        jobObject.setJob(job)
                .setSourceVid(newSourceVid)
                .setPosition(position);

        updateJobObjectMappings(jobObject, vm);

        if (isSameJob) {
            jobExecutionStepService.updateSourceVid(job, oldSourceVid, newSourceVid);
        } else {
            jobExecutionStepService.removeByJobAndSource(migrateJob, oldSourceVid);
        }

        handleExistingSourceObjectMoveToAnotherSourceContainer(jobObject, job, vm, sourceLu, sourceContainer, position);
        if (!isSameJob) {
            // A job object from the same job is already among the job's sources, so it is only
            // added when it came from another job.
            addSourceObjectToParent(job, jobObject);
        }

        return true;
    }

    /**
     * Remaps each virtual-disk mapping by disk name. If the old disk still resolves and the new VM
     * has a disk with the same name, the mapping takes that disk's VID. Otherwise the mapping is
     * removed. Non-disk mappings are left as they are. For example, a mapping for "a.vhdx" moves
     * to the new VM's "a.vhdx", while a mapping whose disk no longer resolves is dropped. If the
     * new VM has two disks with one name, the later one in the list wins.
     */
    private void updateJobObjectMappings(JobObject jobObject, VirtualMachine vm) {
        List<VirtualDisk> disks = vm.getVirtualDisks();
        Map<String, VirtualDisk> diskNameDiskMap = new HashMap<>(disks.size());
        for (VirtualDisk disk : disks) {
            diskNameDiskMap.put(disk.getName(), disk);
        }

        Iterator<JobObjectComponentMapping> iterator = jobObject.getComponentMappings().iterator();
        while (iterator.hasNext()) {
            JobObjectComponentMapping mapping = iterator.next();
            if (!InventoryTypeService.isVirtualDisk(mapping.getSourceVid())) {
                continue;
            }

            VirtualDisk mappingDisk = InventoryUtils.get(gr, mapping.getSourceVid());
            if (mappingDisk != null && diskNameDiskMap.containsKey(mappingDisk.getName())) {
                VirtualDisk sameNameDisk = diskNameDiskMap.get(mappingDisk.getName());
                mapping.setSourceVid(InventoryTypeService.toVid(sameNameDisk));
            } else {
                iterator.remove();
            }
        }

    }

    /**
     * Replication uses the container's first target VID as the target host. It resolves the
     * normalized target path on that host. If the lookup fails, the error is logged and the
     * storage VID stays null, but the raw path is still passed. Backup uses the first target VID
     * as storage, and detectTargetVid may replace it and supply a target VID. In both cases,
     * application-aware processing is enabled only when the job mode is not NONE and the VM
     * supports it natively. The target VID list must not be empty.
     */
    private SourceObject addVmToJob(VirtualMachine vm, Job job, SourceContainer sourceContainer, int position, Options logPrefixOptions) {
        SourceObject sourceObject;
        Job.TYPE jobType = job.getType();
        JobOptions jobOptions = job.getJobOptions();

        switch (jobType) {
            case REPLICATION: {
                String targetLuVid = sourceContainer.getTargetVid().get(0);
                String targetPath = sourceContainer.getTargetPath();
                String targetStorageVid = null;
                if (!StringUtils.isEmpty(targetPath)) {
                    String pathName = HypervUtils.normalizePath(targetPath);
                    HypervHost host = InventoryUtils.get(gr, targetLuVid);
                    Path path = null;
                    try {
                        path = pathService.getByNameAndHost(pathName, host);
                    } catch (HypervDiscoveryServiceException e) {
                        alerter.error(e);
                    }
                    if (path != null) {
                        targetStorageVid = InventoryTypeService.toVid(path);
                    }
                }
                sourceObject = constructSourceObjectForVm(job,
                        sourceContainer,
                        InventoryTypeService.toVid(vm),
                        position,
                        jobOperationUtilityService.createTargetObjectName(jobType, jobOptions.getNamingType(), vm.getName(), vm.getName()),
                        targetLuVid,
                        targetStorageVid,
                        targetPath,
                        null,
                        null,
                        InventoryTypeService.toVidArray(vm.getVirtualDisks()),
                        null,
                        (jobOptions.getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE) && vm.isNativeAppAwareModeSupport(), null, null);

                break;
            }
            case BACKUP: {
                String targetStorageVid = sourceContainer.getTargetVid().get(0);
                String targetVid = null;
                Pair<String, String> targetVidTargetStorageVidPair = detectTargetVid(sourceContainer, vm, targetStorageVid, job.getJobOptions().isMapNewSourceItem(), logPrefixOptions);
                if (targetVidTargetStorageVidPair != null) {
                    targetVid = targetVidTargetStorageVidPair.getOne();
                    targetStorageVid = targetVidTargetStorageVidPair.getTwo();
                }

                sourceObject = constructSourceObjectForVm(job,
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
                        (jobOptions.getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE) && vm.isNativeAppAwareModeSupport(), null, targetVid);
                break;
            }
            default:
                throw new FeatureNotSupportedException("job type is not supported: " + jobType);
        }

        return sourceObject;
    }

    /**
     * Finds an object to migrate only when exactly one other VM shares this VM's instance ID and
     * discovery no longer finds that VM. That VM is marked NOT_FOUND even if the next check fails.
     * Exactly one job object of the same job type must reference it. Any count other than one
     * returns null, and the VM is handled as a new item.
     */
    private JobObject findCandidateJobObjectForMigration(VirtualMachine vm, Job.TYPE jobType) throws HypervDiscoveryServiceException, HypervisorDiscoveryServiceException, JobServiceException {
        JobObject migrateJobObjectCandidate = null;
        if (ALLOW_MIGRATION_TRACKING_JOB_TYPES.contains(jobType)) {
            List<VirtualMachine> sameInstanceIdVms = virtualMachineService.getByInstanceIdExceptCurrentVm(vm);
            if (sameInstanceIdVms.size() == 1) {
                VirtualMachine migratedVmCandidate = sameInstanceIdVms.get(0);
                if (!hypervisorDiscoveryService.exists(migratedVmCandidate)) {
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

    /**
     * A host yields its own VMs. A cluster yields the VMs of its hosts that are not excluded. The
     * list from getByCluster is edited in place, so it must be mutable. Any other container entity
     * throws.
     */
    private List<VirtualMachine> collectChildVirtualMachines(Identifiable parent, List<String> excludedVidList) throws HypervDiscoveryServiceException {
        if (parent instanceof HypervHost) {
            return virtualMachineService.getByHost((HypervHost) parent);
        } else if (parent instanceof HypervCluster) {
            List<HypervHost> hosts = hostService.getByCluster((HypervCluster) parent);
            hosts.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
            return virtualMachineService.getByHosts(hosts);
        } else {
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * The container's target VID list needs at least two entries, since entries 0 and 1 are both
     * passed on. Disk and NIC VIDs come from the backup object's last savepoint, and are null when
     * there is none.
     */
    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        Savepoint savepoint = bo.getLastSavepoint();
        return constructSourceObjectForVm(sourceParent,
                sourceContainer,
                sourceVid,
                position,
                targetName,
                sourceContainer.getTargetVid().get(0),
                null,
                sourceContainer.getTargetPath(),
                sourceContainer.getTargetVid().get(1),
                null,
                savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualDisks()) : null,
                savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualNics()) : null,
                false, null, null);
    }

    /**
     * Uses the same argument layout as recovery: both target VID entries and the target path come
     * from the container, and the disks and NICs come from the last savepoint.
     */
    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        Savepoint savepoint = bo.getLastSavepoint();
        return constructSourceObjectForVm(sourceParent,
                sourceContainer,
                sourceVid,
                position,
                targetName,
                sourceContainer.getTargetVid().get(0),
                null,
                sourceContainer.getTargetPath(),
                sourceContainer.getTargetVid().get(1),
                null,
                savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualDisks()) : null,
                savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualNics()) : null,
                false, null, null);
    }

    /**
     * A failover source object carries only its identity, position and target name. Every target
     * argument is null, and the VM argument is not used.
     */
    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        return constructSourceObjectForVm(sourceParent,
                sourceContainer,
                sourceVid,
                position,
                targetName,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                false, null, null);
    }

    /**
     * Failback takes its target LU VID and target path from the container, and its disk VIDs from
     * the given VM.
     */
    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        return constructSourceObjectForVm(sourceParent,
                sourceContainer,
                sourceVid,
                position,
                targetName,
                sourceContainer.getTargetLuVid(),
                null,
                sourceContainer.getTargetPath(),
                null,
                null,
                InventoryTypeService.toVidArray(vm.getVirtualDisks()),
                null,
                false, null, null);
    }

    /**
     * Replication from a backup builds its source objects exactly as recovery does, including the
     * two-entry target VID requirement.
     */
    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        return constructSourceObjectForRecovery(sourceParent, sourceContainer, sourceVid, position, targetName, bo);
    }
}
