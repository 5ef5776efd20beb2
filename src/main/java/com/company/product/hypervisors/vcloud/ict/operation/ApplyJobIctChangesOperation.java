/*
 * Keeps vCloud job definitions in step with the current inventory and backups. run reattaches the
 * job and branches on job type. For backup jobs it reconciles container contents and vApp child
 * VMs, adding new objects with alerts and detaching vanished ones. Recovery, backup-copy and tape
 * jobs go to inherited repository and tape handlers, after which any modification events are
 * handled. Between phases the job is re-read through gr.reattach, because earlier phases save
 * their changes. The builder methods create job objects whose disk and NIC component mappings take
 * their targets by index from the container's target vid list.
 */
package com.company.product.hypervisors.vcloud.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.OrganizationService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.OrganizationServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VappServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualDatacenterServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.SourceItemAutoAddedToJobAlarm;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * vCloud implementation of the inherited apply-changes operation, registered under its own bean
 * name. Site recovery, FlashBoot, failover, failback and replication from backup always throw
 * FeatureNotSupportedException.
 */
@Component("VcloudApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

    /**
     * Lists the VMs of a vApp when child job objects are reconciled against the inventory.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Lists the organizations of a director's discovery item when vApps are collected under a
     * director container.
     */
    @Autowired
    private OrganizationService organizationService;

    /**
     * Lists the virtual datacenters of an organization during the downward walk from a director or
     * organization to vApps.
     */
    @Autowired
    private VirtualDatacenterService virtualDatacenterService;

    /**
     * Lists the vApps of a virtual datacenter, the bottom level of every collection walk.
     */
    @Autowired
    private VappService vappService;

    /**
     * Runs in one read-write transaction that rolls back on any Throwable; because every failure
     * leaves as IctServiceException, a failure in any phase undoes the changes of earlier phases
     * as well.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        try {
            // A JOB_RUN reason returns at once, so no inventory reconciliation or event handling
            // happens for it.
            if (IctService.REASON.JOB_RUN.equals(reason)) {
                return;
            } else {

                // reattach Job
                job = gr.reattach(job);

                // These three values are read from the reattached job before any handler runs, so
                // the movement handlers see the containers, objects and exclusions as they stood
                // at entry.
                List<? extends SourceContainer> sourceContainers = job.getContainers();
                List<? extends SourceObject> sourceObjects = job.getObjects();
                List<String> excludedVidList = job.getJobOptions().getExcludedVid();

                // Each supported type first reconciles top-level objects and then, except for tape
                // recovery, walks the child items of each object.
                switch (job.getType()) {
                    case BACKUP:
                        handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList);

                        // reattach Job
                        job = gr.reattach(job);
                        // Objects are re-read from the newly reattached job so that vApps added by
                        // handleInventoryItemsMovements also get their child VMs populated in this
                        // same run.
                        for (SourceObject sourceObject : job.getObjects()) {
                            handleVappChildItemsMovements(job, sourceObject);
                        }
                        break;
                    case RECOVERY_VMS:
                    case BACKUP_COPY:
                        // Recovery and backup-copy jobs take their candidates from repositories
                        // and job groups, which are then narrowed by filterSourceItemsByJob.
                        handleRepositoryAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);

                        // reattach Job
                        job = gr.reattach(job);

                        // Re-read after reattaching so that objects added in the previous step
                        // also have their child backup objects reconciled.
                        for (SourceObject sourceObject : job.getObjects()) {
                            handleBackupObjectChildItemsMovements(job, sourceObject);
                        }
                        break;

                    case RECOVERY_VMS_FROM_TAPE:
                        // Tape recovery gets no child-item pass, unlike the other recovery types.
                        handleTapeAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
                        break;
                    default:
                        // Thrown inside the try, so the caller receives it wrapped in
                        // IctServiceException.
                        throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
                }

                // A null or empty modification list skips event handling; events are handled only
                // after the type-specific reconciliation has finished.
                if (modifications != null && !modifications.isEmpty()) {
                    handleModificationEvents(modifications);
                }
            }
        } catch (Throwable t) {
            // Wraps everything, including FeatureNotSupportedException and runtime errors, so
            // callers only have to handle IctServiceException.
            throw new IctServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        // Always throws, so the modifications passed here are never processed.
        throw new FeatureNotSupportedException("Site Recovery for VMware vCloud Director is not supported"); // ICT not supported for Site Recovery actions for VCLOUD
    }

    /**
     * Returns true when a component mapping for the new disk was added and false when no storage
     * could be chosen, in which case the source object is left unchanged.
     */
    @Override
    protected boolean handleVmNewDiskAdded(Identifiable sourceObjectParent, SourceObject sourceObject, VmNewDiskAddedAlarm event) throws Exception {
        // The disk identifier is looked up once and stored on the mapping in both branches.
        String sourceIdentifier = getDiskIdentifier(event.getDiskVid());

        // A remapped disk reuses the type and target of the mapping it replaces, so it lands where
        // the old disk was mapped.
        if (event.isRemapped()) {
            ComponentMapping existingMapping = event.getExistingMapping();
            sourceObject.addNewComponentMapping(event.getDiskVid(), existingMapping.getType(), existingMapping.getTargetVid(), null, sourceIdentifier);
        } else {
            // A fresh disk instead gets storage chosen from the disk vid, the parent and the
            // object; a null result means no storage could be chosen.
            Storage bestStorage = ictOperationUtilityService.detectBestStorage(event.getDiskVid(), sourceObjectParent, sourceObject);
            if (bestStorage == null) {
                return false;
            }
            // The chosen storage is cast to Identifiable only to turn it into a vid for the NORMAL
            // mapping.
            String targetVid = InventoryTypeService.toVid((Identifiable) bestStorage);
            sourceObject.addNewComponentMapping(event.getDiskVid(), ComponentMapping.MAPPING_TYPE.NORMAL, targetVid, null, sourceIdentifier);
        }

        return true;
    }

    /**
     * The processing logic for detecting inventory item movements happened over components of BACKUP type job.
     *
     * @param sourceParent
     * @param sourceContainers
     * @param sourceObjects
     * @param excludedVidList
     * @throws Exception
     */
    private void handleInventoryItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects, List<String> excludedVidList) throws Exception {

        // collect all not moved old source objects
        Map<String, ? extends SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
        // A copy of every tracked vid from the mapping; handleSourceItemMovements removes each vid
        // it still finds under a container, so whatever is left afterwards is handed to
        // handleVmMovedOutOfSlu as objects found nowhere.
        Set<String> sourceVidSet = new HashSet<>(mappings.keySet());

        // detect all source luns are moved under another source lun(e.g. vapp moved to another vdc)
        handleSourceLuMoveUnderAnotherSourceLu(sourceParent, sourceContainers, sourceObjects);  // this operation may change SourceObjects

        // detect if source item is moved to another source container
        // detect if source item in slu deleted or disassociated(moved out of the scope of current slu)
        // detect if a new source item added to slu
        handleSourceItemMovements(sourceParent, sourceContainers, sourceObjects, excludedVidList, sourceVidSet, mappings);

        // handle source objects not found under any source container
        handleVmMovedOutOfSlu(sourceParent, CollectionUtils.collect(mappings, sourceVidSet));

        // Called once after all three phases, so their changes to sourceParent are saved together;
        // run reattaches the job straight after this returns.
        gr.saveAndFlush(sourceParent);
    }

    /**
     * The processing logic for detecting inventory item movements, like when VM is added to a vApp, happened over components of BACKUP type job.
     *
     * @param sourceParent
     * @param sourceObject
     * @throws Exception
     */
    private void handleVappChildItemsMovements(Identifiable sourceParent, SourceObject sourceObject) throws Exception {

        if (!VcloudJobUtils.isVapp(sourceObject.getSourceVid())) { // only vApp source objects have child VMs
            return;
        }

        // The job supplies the app-aware option for new children and receives each new child in
        // its child object list.
        Job job = ictOperationUtilityService.getJob(sourceParent);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);

        // getExisting is cast to Vapp; the isVapp check above is the only guard on the type of
        // this vid.
        Vapp vapp = (Vapp) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

        // All VMs of the vApp, including ones marked not found; those are filtered out in the loop
        // below.
        List<VirtualMachine> candidateList = virtualMachineService.getByVapp(vapp);

        // Existing children of this vApp object keyed by source vid; used to skip VMs that are
        // already children and, at the end, to find the children to remove.
        Map<String, ? extends SourceObject> currentChildSourceVidSet = getChildSourceVidToSourceObjectMapping(sourceObject);

        // Starts with every current child vid; each live VM vid is removed in the loop, so vids
        // left over belong to children whose VM is gone or marked not found.
        Set<String> childSourceVidSet = new HashSet<>(currentChildSourceVidSet.keySet());
        // With three existing children lastPosition starts at 4, and the pre-increment below gives
        // the first new child position 5, the next 6.
        int lastPosition = currentChildSourceVidSet.size() + 1;

        for (VirtualMachine childSourceItem : candidateList) {

            if (childSourceItem.getCondition().isNotFound()) { // exclude all deleted objects
                continue;
            }

            String childSourceVid = InventoryTypeService.toVid(childSourceItem);
            // The vid is removed before the accessibility, support and template checks, so a VM
            // that is already a child is kept even if it would now be refused as new.
            childSourceVidSet.remove(childSourceVid);

            if (currentChildSourceVidSet.containsKey(childSourceVid)) { // also cover case of source object is moved to this one
                continue;
            }

            // Inaccessible, unsupported and template VMs are not added; each is only reported as
            // an info message naming the VM.
            if (!childSourceItem.isAccessible()) {
                alerter.l7info(Options.prefixedBy(sourceParent), "vcloud.services.job.ict.cannot.add4", childSourceItem.getName(), vapp.getName());
                continue;
            }

            if (!childSourceItem.getSupported()) {
                alerter.l7info(Options.prefixedBy(sourceParent), "vcloud.services.job.ict.cannot.add", childSourceItem.getName());
                continue;
            }

            if (childSourceItem.getTemplate()) {
                alerter.l7info(Options.prefixedBy(sourceParent), "vcloud.services.job.ict.cannot.add3", childSourceItem.getName());
                continue;
            }

            // Positions are consumed only by VMs that pass every check, so skipped VMs leave no
            // gaps.
            int position = ++lastPosition;

            // The child inherits the vApp object's target storage; target LU and path stay null,
            // so its disk mappings carry the storage and a null path.
            String targetStorageVid = sourceObject.getTargetStorageVid();
            SourceObject childSourceObject = constructChildSourceObjectForVm(InventoryTypeService.toVid(childSourceItem), position, childSourceItem.getName(), null, targetStorageVid, null, InventoryTypeService.toVidArray(childSourceItem.getVirtualDisks()),
                    job.getJobOptions().getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE);
            ((JobObject) sourceObject).addChild(childSourceObject); // must add to sourceObject not sourceParent(which is a Job)
            // The child is linked both under its vApp object and in the job's flat child list;
            // both are needed for it to be tracked.
            job.getChildObjects().add((ChildJobObject) childSourceObject);

            alerter.l7info(logPrefixOptions, "services.ict.add.ict4", childSourceItem.getName(), childSourceVid, vapp.getName(), sourceObject.getSourceVid());
        }

        gr.saveAndFlush(sourceParent); // must save before remove child source objects

        // Runs only after the save above; each leftover child is detached from this vApp object
        // through removeSourceObjectFromParent.
        if (!childSourceVidSet.isEmpty()) {
            List<? extends SourceObject> removedSourceObjects = CollectionUtils.collect(currentChildSourceVidSet, childSourceVidSet);
            for (SourceObject removedSourceObject : removedSourceObjects) {
                removeSourceObjectFromParent(sourceObject, removedSourceObject);
            }
        }
    }

    /**
     * The logic for handling inventory items such as VM which are moved from inventory to one source object to another.
     *
     * @param sourceParent
     * @param sourceContainers
     * @param sourceObjects
     * @param excludedVidList
     * @param sourceVidSet
     * @param mappings
     * @throws Exception
     */
    private void handleSourceItemMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers,
            List<? extends SourceObject> sourceObjects, List<String> excludedVidList, Set<String> sourceVidSet, Map<String, ? extends SourceObject> mappings) throws Exception {

        // New and moved objects take positions after the highest existing one. For example, with a
        // maximum of 7 the first added object gets 8.
        int lastPosition = getMaxPosition(sourceContainers, sourceObjects);

        // The job is needed for its options and type when building new objects and for the
        // auto-add alarm.
        Job job = ictOperationUtilityService.getJob(sourceParent);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);

        for (SourceContainer sourceContainer : sourceContainers) {

            // Resolved for every container, though it is only consulted for non-policy containers.
            TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());

            // Containers that are neither policy containers nor vCloud inventory are skipped.
            if (!isPolicyContainer(sourceContainer.getSourceVid()) && sourceLuTypeInfo.getHvType() != CommonConstants.HvType.VCLOUD) {
                continue;
            }

            // A policy container vid is looked up here as well, and so must resolve too.
            Identifiable sourceLu = InventoryUtils.get(gr, sourceContainer.getSourceVid());

            // If the container's inventory item is missing, the container is skipped with an
            // error; its objects' vids then stay in sourceVidSet and are treated as found nowhere.
            if (sourceLu == null) {
                alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", sourceContainer.getSourceVid());
                continue;
            }

            // Policy containers draw candidates from the policy rule group of the parent; other
            // containers collect the vApps under their inventory item, minus exclusions.
            List<SourceItem> candidateList = null;
            if (isPolicyContainer(sourceContainer.getSourceVid())) {
                candidateList = collectObjectsByPolicyRuleGroup(sourceParent);
            } else {
                // collect candidate source items
                candidateList = collectSourceItems(sourceLu, excludedVidList);
            }
            // collect current source item mappings for the current SLU
            Map<String, ? extends SourceObject> currentLuSourceVidSet = getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);

            // Each candidate is either already under this container, excluded, moved from another
            // container, refused or added as a new object.
            for (SourceItem sourceItem : candidateList) {

                String sourceVid = InventoryTypeService.toVid(sourceItem);
                // Removing the vid marks it as still in scope even when the checks below skip it,
                // so an excluded item that is already in the job is not passed on as moved out.
                sourceVidSet.remove(sourceVid);

                // Objects already under this container are left untouched, including ones
                // handleSourceLuMoveUnderAnotherSourceLu just moved here.
                if (currentLuSourceVidSet.containsKey(sourceVid)) { // also cover case of source object is moved to this one
                    continue;
                }

                if (excludedVidList.contains(sourceVid)) {
                    continue;
                }

                // mappings covers every container, so a hit here means the item already belongs to
                // the job under a different container.
                SourceObject existingJo = mappings.get(sourceVid);

                // A successful move consumes the next position. For example, with lastPosition 7
                // the moved object gets 8 and lastPosition becomes 8.
                if (handleExistingSourceObjectMoveToAnotherSourceContainer(existingJo, job, sourceItem, sourceLu, sourceContainer, lastPosition + 1)) {
                    lastPosition += 1;
                    continue;
                }

                // handle new source objects
                if (!sourceItem.isAccessible()) {
                    // Only items that are new to the job reach here; an inaccessible one is
                    // reported by name with its container and not added.
                    alerter.l7info(Options.prefixedBy(sourceParent), "vcloud.services.job.ict.cannot.add2", sourceItem.getName(), sourceLu.getName());
                    continue;
                }

                // When the utility service says new items should be skipped, nothing new is added,
                // though moves above still apply.
                if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
                    continue;
                }

                // lastPosition is only incremented after the object is actually added, so a thrown
                // exception leaves the count unchanged.
                int position = lastPosition + 1;

                SourceObject sourceObject;
                // Only a Job parent can receive new objects; any other parent type throws.
                if (sourceParent instanceof Job) {
                    JobOptions jobOptions = job.getJobOptions();
                    Job.TYPE jobType = job.getType();
                    switch (jobType) {
                        case BACKUP:
                            // Element 0 of the container's target vid list is used as the new
                            // object's target LU, so the list must hold at least one element.
                            List<String> targetVid = sourceContainer.getTargetVid();
                            sourceObject = constructSourceObjectForVapp(sourceParent, sourceContainer, sourceVid, position, sourceItem.getName(), null,
                                    targetVid.get(0), null, null, null, null, null, jobOptions.getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE,
                                    null, null
                            );
                            addSourceObjectToParent(sourceParent, sourceObject);
                            // Keeps positions unique when several new items are added in one pass.
                            lastPosition++;

                            alerter.l7info(logPrefixOptions, "services.ict.add.ict4", sourceItem.getName(), sourceVid, sourceLu.getName(), sourceContainer.getSourceVid());

                            // Besides the log line, a lazy warning alarm names the job and item
                            // and carries a description built from the item's hypervisor type and
                            // vid.
                            alerter.alarmWarningLazy(EventConstants.SOURCE.ICT,
                                    new SourceItemAutoAddedToJobAlarm(
                                            job,
                                            sourceItem,
                                            eventRenderingService.describe(
                                                    EventConstants.ACTIVITY.NONE,
                                                    sourceItem.getHvType(),
                                                    InventoryTypeService.toVid(sourceItem))
                                    ));
                            break;
                        default:
                            // Job types other than BACKUP throw here; run wraps the exception in
                            // IctServiceException.
                            throw new FeatureNotSupportedException();
                    }
                } else {
                    throw new FeatureNotSupportedException();
                }
            }
        }
    }

    /**
     * Builds a child object whose current target fields start equal to the requested ones, with
     * one NORMAL disk mapping per valid disk.
     */
    private SourceObject constructChildSourceObjectForVm(String vid, int position, String targetName, @N String targetLuVid, @N String targetStorageVid, @N String targetPath,
            @N String[] diskVidList, boolean appAwareEnabled) {
        SourceObject sourceObject = new ChildJobObject()
                .setPosition(position)
                .setSourceVid(vid)
                .setSavepointVid(null)
                .setTargetVid(null)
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
                .setTargetStorageCurrentPath(targetPath);

        // A fresh list is set before disks are added, so the mappings hold only the disks below.
        sourceObject.setComponentMappings(new ArrayList<>());

        // A null disk list yields a child with no component mappings.
        if (diskVidList != null) {
            for (String diskVid : diskVidList) {

                // Each vid must resolve to an existing inventory item of disk type, given the
                // cast.
                VmVirtualDisk disk = (VmVirtualDisk) InventoryUtils.getExisting(gr, diskVid);
                // Invalid disks get no mapping, so a child may end up with fewer mappings than
                // disks.
                if (disk.isValid()) {
                    String diskIdentifier = disk.getDiskIdentifier();
                    // Every disk maps to the same target storage and path, taken from the
                    // parameters.
                    sourceObject.addNewComponentMapping(diskVid, ComponentMapping.MAPPING_TYPE.NORMAL, targetStorageVid, targetPath, diskIdentifier);
                }
            }
        }

        return sourceObject;
    }

    /**
     * Candidates are only the vApps under the parent, minus exclusions; any failure, including an
     * unsupported parent type, is rethrown as IctServiceException.
     */
    private List<SourceItem> collectSourceItems(Identifiable parent, List<String> excludedVidList) throws IctServiceException {
        try {
            List<SourceItem> sourceItemList = new ArrayList<>();

            List<Vapp> vappList = getVapps(parent, excludedVidList);
            if (!vappList.isEmpty()) {
                sourceItemList.addAll(vappList);
            }
            return sourceItemList;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Expands a parent by exactly one level into the matching set: director to organizations,
     * organization to datacenters, datacenter to vApps, or the vApp itself. Excluded vids are then
     * removed from all three sets.
     */
    private void getChildVmContainers(Set<Vapp> vapps, Set<VirtualDatacenter> vdcs, Set<Organization> orgs, Identifiable parent, List<String> excludedVidList)
            throws OrganizationServiceException, VirtualDatacenterServiceException, VappServiceException {
        VcloudConstants.TYPE type = VcloudConstants.TYPE.getByClass(parent);

        switch (type) {
            case VCLOUD_DIRECTOR:
                orgs.addAll(organizationService.getWithDiscoveryItem(((VcloudDirector) parent).getDiscoveryItem()));
                break;
            case VCLOUD_ORG:
                vdcs.addAll(virtualDatacenterService.getByOrganization((Organization) parent));
                break;
            case VCLOUD_VDC:
                vapps.addAll(vappService.getByVirtualDatacenter((VirtualDatacenter) parent));
                break;
            case VCLOUD_VAPP:
                vapps.add((Vapp) parent);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported parent type");

        }

        // An empty exclusion list skips the three filtering passes.
        if (!excludedVidList.isEmpty()) {

            orgs.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
            vdcs.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
            vapps.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
        }
    }

    /**
     * Walks from the parent down to vApps. Exclusions are applied at each level, so the
     * datacenters and vApps of an excluded organization or datacenter are never listed.
     */
    private List<Vapp> getVapps(Identifiable parent, List<String> excludedVidList) throws Exception {

        VcloudConstants.TYPE type = VcloudConstants.TYPE.getByClass(parent);

        List<Vapp> vappList = new ArrayList<>();
        // Sets remove repeated organizations and datacenters; the vApp list is a List and keeps
        // any repeats the service returns.
        Set<VirtualDatacenter> vdcs = new HashSet<>(10);
        Set<Organization> orgs = new HashSet<>(10);

        switch (type) {
            case VCLOUD_DIRECTOR:
                orgs.addAll(organizationService.getWithDiscoveryItem(((VcloudDirector) parent).getDiscoveryItem()));
                if (!excludedVidList.isEmpty()) {
                    orgs.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
                }
                for (Organization org : orgs) {
                    vdcs.addAll(virtualDatacenterService.getByOrganization(org));
                }
                if (!excludedVidList.isEmpty()) {
                    vdcs.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
                }
                for (VirtualDatacenter vdc : vdcs) {
                    vappList.addAll(vappService.getByVirtualDatacenter(vdc));
                }
                break;
            case VCLOUD_ORG:
                vdcs.addAll(virtualDatacenterService.getByOrganization((Organization) parent));
                if (!excludedVidList.isEmpty()) {
                    vdcs.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
                }
                for (VirtualDatacenter vdc : vdcs) {
                    vappList.addAll(vappService.getByVirtualDatacenter(vdc));
                }
                break;
            case VCLOUD_VDC:
                vappList.addAll(vappService.getByVirtualDatacenter((VirtualDatacenter) parent));
                break;
            // A vApp parent is refused along with any other type, so containers must be a
            // director, organization or datacenter.
            case VCLOUD_VAPP:
            default:
                throw new FeatureNotSupportedException("unsupported parent type: " + type);

        }

        // This final pass excludes vApps by their own vid, which also covers the datacenter-parent
        // case where no earlier filtering ran.
        if (!excludedVidList.isEmpty()) {
            vappList.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
        }

        return vappList;
    }

    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {

        // The last savepoint feeds the NIC and, for non-vApp objects, the disk mappings; app-aware
        // is always off for recovery objects.
        Savepoint savepoint = bo.getLastSavepoint();

        return constructSourceObjectForRecovery(sourceParent, sourceContainer, sourceVid, position, targetName, savepoint, bo, false);
    }

    /**
     * The child's source vid is the backup object's vid, not childSourceVid, and app-aware, log
     * truncation and re-IP are all switched off.
     */
    @Override
    protected SourceObject constructChildSourceObjectForRecovery(Identifiable sourceParent, SourceObject sourceObject, String childSourceVid, int position, String targetName, BackupObject bo) {

        ChildJobObject childJobObject = new ChildJobObject();

        String boVid = InventoryTypeService.toVid(bo);

        childJobObject
                .setSourceVid(boVid)
                .setFlags(0L)
                .setComponentMappings(new ArrayList<>())
                .setPosition(position)
                .setSavepointVid(null)
                .setTargetName(targetName)
                .setTargetCurrentName(targetName)
                .setAppAwareEnabled(false)
                .setExchangeLogTruncationEnabled(false)
                .setSqlLogTruncationEnabled(false)
                .setReipEnabled(false);

        // The child shares its parent's target LU and gets no target storage fields of its own.
        childJobObject.setTargetLuVid(sourceObject.getTargetLuVid());

        // A parent without mappings yields a child with no component mappings.
        if (!sourceObject.getComponentMappings().isEmpty()) {

            ComponentMapping firstComponentMapping = null;
            // The first mapping whose source is a virtual disk decides the target; NIC mappings
            // are passed over.
            for (ComponentMapping cm : sourceObject.getComponentMappings()) {
                if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                    firstComponentMapping = cm;
                    break;
                }
            }

            if (firstComponentMapping != null) {
                String targetVid = firstComponentMapping.getTargetVid();
                Savepoint sp = bo.getLastSavepoint();
                // Every disk of the backup object's last savepoint maps to that one target. For
                // example, if the parent's first disk mapping targets storage S, all child disks
                // map to S with a null path.
                for (Disk disk : sp.getVirtualDisks()) {
                    String diskVid = InventoryTypeService.toVid(disk);
                    childJobObject.addNewComponentMapping(diskVid, ComponentMapping.MAPPING_TYPE.NORMAL, targetVid, null, disk.getIdentifier());
                }
            }
            // Both branches return the same object; only its mappings differ.
            return childJobObject;
        } else {
            return childJobObject;
        }
    }

    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        // Always throws; this hypervisor has no FlashBoot objects.
        throw new FeatureNotSupportedException("FlashBoot is not supported for VMware Cloud Director");
    }


    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName,
            com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        // Always throws; failover objects are never built for this hypervisor.
        throw new FeatureNotSupportedException("Failover is not supported for VMware Cloud Director");
    }

    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName,
            com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        // Always throws; failback objects are never built for this hypervisor.
        throw new FeatureNotSupportedException("Failback is not supported for VMware Cloud Director");
    }

    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject vm) {
        // Always throws; replication from backup is never built for this hypervisor.
        throw new FeatureNotSupportedException("Replication from backup is not supported for VMware Cloud Director");
    }


    /**
     * Checks if this job is just "Recover VM from vApp" job.
     *
     * @param checkJob
     * @return
     */
    private boolean checkIsRecoveryVappJob(Job checkJob) {

        // Only RECOVERY_VMS jobs can qualify; every other type returns false.
        if (checkJob.getType() == Job.TYPE.RECOVERY_VMS) {
            List<JobContainer> jobContainers = checkJob.getContainers();
            // With containers, only the first container decides; without containers (null or
            // empty), the job objects decide.
            if (jobContainers != null && jobContainers.size() > 0) {
                JobContainer firstContainer = jobContainers.get(0);
                // At least two target vids are needed, because index 1 holds the target vApp.
                if (firstContainer != null && firstContainer.getTargetVid() != null && firstContainer.getTargetVid().size() > 1) {
                    String vAppVid = firstContainer.getTargetVid().get(1);

                    // A null or blank target vApp means true. For example, target vids of LU and
                    // an empty string give true, an LU and a vApp vid give false, and a single LU
                    // vid gives false.
                    if (vAppVid == null || vAppVid.trim().isEmpty()) {
                        return true;
                    }
                }
            } else {
                // no containers: check whether any job object is a vApp backup object
                for (JobObject jobObject : checkJob.getObjects()) {
                    // Each object's source vid is resolved, and the first vApp-type backup object
                    // found returns true.
                    Identifiable sourceObjectItem = InventoryUtils.get(gr, jobObject.getSourceVid());
                    if (sourceObjectItem instanceof BackupObject) {
                        if (((BackupObject) sourceObjectItem).getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Builds a top-level recovery object. Container target vids are read by index: 0 is the target
     * LU, 1 the target vApp, 2 the target storage and 3 the target network, so the list needs four
     * elements.
     */
    private SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, @N SourceContainer sourceContainer, String vid, int position, String targetName, Savepoint savepoint,
            @N BackupObject backupObject, boolean appAwareEnabled) {

        List<String> diskVidList = new ArrayList<>();
        List<String> nicVidList;

        // For a vApp backup, disks come from its child backup objects, one per child; for anything
        // else, they come from the given savepoint.
        if (backupObject.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
            // The repository is reattached only to read its uuid for the child lookups.
            BackupRepository br = gr.reattach(backupObject.getRepository());
            for (String uuid : backupObject.getChildBackupObjectUuidList()) {
                try {
                    // A null result means that child is simply skipped.
                    BackupObject childBo = backupObjectService.getByBoUuidAndBrUuid(uuid, br.getUuid());
                    if (childBo != null) {
                        Savepoint lastSp = childBo.getLastSavepoint();
                        // Only the first disk of each child's last savepoint is taken; children
                        // without a savepoint or disks add nothing.
                        if (lastSp != null && lastSp.getVirtualDisks() != null && lastSp.getVirtualDisks().size() > 0) {
                            diskVidList.add(InventoryTypeService.toVid(lastSp.getVirtualDisks().get(0)));
                        }
                    }
                } catch (BackupObjectServiceException boex) {
                    // A failed child lookup is logged and skipped, so the object is still built
                    // with the disks of the remaining children.
                    alerter.error(boex);
                }
            }

        } else {
            // Non-vApp objects map every disk of the savepoint.
            diskVidList = InventoryTypeService.toVid(savepoint.getVirtualDisks());
        }
        // A null savepoint gives no NIC mappings.
        nicVidList = savepoint != null ? InventoryTypeService.toVid(savepoint.getVirtualNics()) : Collections.emptyList();

        JobObject jo = new JobObject();

        // target vid layout: 0 - target lu, 1 - target vApp, 2 - target storage, 3 - target network
        jo.setTargetVappVid(sourceContainer.getTargetVid().get(1) != null && !sourceContainer.getTargetVid().get(1).trim().isEmpty() ? sourceContainer.getTargetVid().get(1) : null);
        // Current target fields start equal to the initial ones, as in the other builders.
        jo.setParentContainer(sourceContainer).setPosition(position)
                .setSourceVid(vid)
                .setSavepointVid(null)
                .setTargetVid(null)
                .setCustomState(null)
                .setFlags(0L)
                .setAppAwareEnabled(appAwareEnabled)
                .setCredentialVid(null)
                .setTargetLuVid(sourceContainer.getTargetVid().get(0))
                .setTargetLuCurrentVid(sourceContainer.getTargetVid().get(0))
                .setTargetName(targetName)
                .setTargetCurrentName(targetName)
                .setTargetStorageVid(sourceContainer.getTargetVid().get(2))
                .setTargetStorageCurrentVid(sourceContainer.getTargetVid().get(2));

        // A fresh list, so the mappings hold only the NICs and disks added below.
        jo.setComponentMappings(new ArrayList<>());

        // The network target is shared by every NIC of the object.
        String targetNetworkVid = sourceContainer.getTargetVid().get(3);
        ComponentMapping.MAPPING_TYPE mappingType = ComponentMapping.MAPPING_TYPE.NORMAL;
        // When the target network is the skip marker, every NIC gets a SKIP mapping with a null
        // target instead of a NORMAL mapping.
        if (NetworkUtils.isSkipNetworkAdapter(targetNetworkVid)) {
            mappingType = ComponentMapping.MAPPING_TYPE.SKIP;
            targetNetworkVid = null;
        }

        // NIC mappings are added before disk mappings, so a NIC mapping comes first in the list.
        for (String nicVid : nicVidList) {
            String nicIdentifier = getNicIdentifier(nicVid);
            jo.addNewComponentMapping(nicVid, mappingType, targetNetworkVid, null, nicIdentifier);
        }

        // Each disk vid must resolve to an existing disk, given the cast.
        for (String diskVid : diskVidList) {
            VmVirtualDisk disk = (VmVirtualDisk) InventoryUtils.getExisting(gr, diskVid);
            if (disk.isValid()) {  // skip disks that are no longer valid
                String diskIdentifier = disk.getDiskIdentifier();
                // Valid disks map to the container's target storage at index 2, with a null path.
                jo.addNewComponentMapping(diskVid, ComponentMapping.MAPPING_TYPE.NORMAL, sourceContainer.getTargetVid().get(2), null, diskIdentifier);
            }
        }

        return jo;
    }

    /**
     * Builds a top-level object through createNewSourceObject, with every target field set from
     * the arguments and current fields equal to the initial ones.
     */
    protected SourceObject constructSourceObjectForVapp(Identifiable sourceParent, @N SourceContainer sourceContainer, String vid, int position, String targetName, @N String targetLuVid,
            @N String targetStorageVid, @N String targetPath, @N String targetNetworkVid, @N List<ComponentMapping> nicComponentMappingList, @N String[] diskVidList, @N String[] nicVidList, boolean appAwareEnabled, @N String targetFolderVid, @N String targetVid) {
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
                .setTargetVmFolderCurrentVid(targetFolderVid);

        // The object starts with an empty mapping list; mappings are added elsewhere.
        sourceObject.setComponentMappings(new ArrayList<>());

        return sourceObject;
    }

    /**
     * Gets mapping between source VID and source object, including child source objects, optionally filtered by source container.
     *
     * @param sourceObjects
     * @param sourceContainer
     * @return map between source vids and existing source objects
     */
    protected Map<String, ? extends SourceObject> getAllSourceVidToMapping(List<? extends SourceObject> sourceObjects, @N SourceContainer sourceContainer) {

        // An empty input returns Collections.emptyMap, which cannot be modified by callers.
        if (sourceObjects.isEmpty()) {
            return Collections.emptyMap();
        }

        // Sized for the top-level objects only; children added below may grow the map past that.
        Map<String, SourceObject> mappings = new HashMap<>(sourceObjects.size());
        for (SourceObject sourceObject : sourceObjects) {
            // filter SourceObjects by SourceContainer if set
            if (sourceContainer != null && !sourceObject.isSameParent(sourceContainer)) {
                // With a container given, only objects under that container, and their children,
                // are included.
                continue;
            }

            // A repeated vid keeps the last object seen, so a later object or child replaces an
            // earlier entry.
            mappings.put(sourceObject.getSourceVid(), sourceObject);

            // add child source objects as well
            if (sourceObject.getChildren() != null && sourceObject.getChildren().size() > 0) {
                // Children are added once their parent passes the filter, whatever container the
                // children themselves belong to.
                for (SourceObject soJr : sourceObject.getChildren()) {
                    mappings.put(soJr.getSourceVid(), soJr);
                }
            }
        }

        return mappings;
    }

    /**
     * Narrows candidate source items to the backup objects each job type can use; other job types
     * get the collection back unfiltered.
     */
    @Override
    protected Collection<? extends Identifiable> filterSourceItemsByJob(Collection<? extends Identifiable> sourceItems, Job job) {

        switch (job.getType()) {
            case RECOVERY_VMS:
                return filterSourceItemsByVmRecoveryJob(sourceItems, job);
            case BACKUP_COPY:
                // Backup copy keeps only top-level backup objects; child backup objects and
                // non-backup items are dropped.
                return sourceItems.stream().filter(bo -> (bo instanceof BackupObject && !((BackupObject) bo).isChild())).collect(Collectors.toList());
            case RECOVERY_VMS_FROM_TAPE:
                // Tape recovery into a repository filters like backup copy; other tape recovery
                // filters like VM recovery.
                if (job.isRecoveryTapeBackupToRepository()) {
                    return sourceItems.stream().filter(bo -> (bo instanceof BackupObject && !((BackupObject) bo).isChild())).collect(Collectors.toList());
                } else {
                    return filterSourceItemsByVmRecoveryJob(sourceItems, job);
                }
            default:
                return sourceItems;
        }
    }

    /**
     * Keeps only backup objects of one source type, chosen by checkIsRecoveryVappJob.
     */
    private Collection<? extends Identifiable> filterSourceItemsByVmRecoveryJob(Collection<? extends Identifiable> sourceItems, Job job) {
        boolean isVappRecovery = checkIsRecoveryVappJob(job);
        BackupObject.SOURCE_TYPE sourceType = isVappRecovery ? BackupObject.SOURCE_TYPE.VCLOUD_VAPP : BackupObject.SOURCE_TYPE.VCLOUD_VM;
        // For example, a recovery job whose first container has a blank target vApp keeps only
        // vApp backups; otherwise only VM backups pass, and non-backup items are always dropped.
        return sourceItems.stream().filter(bo -> (bo instanceof BackupObject && ((BackupObject) bo).getSourceType() == sourceType)).collect(Collectors.toList());
    }
}
