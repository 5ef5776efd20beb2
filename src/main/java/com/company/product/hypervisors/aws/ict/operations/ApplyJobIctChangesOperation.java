/*
 * Adds newly discovered AWS items to jobs and site recovery actions, and builds AWS-specific
 * source objects for the shared apply-changes flow. run and runOnSiteRecoveryAction pick a
 * movement handler from the job or action type, and for action types also from the trigger reason.
 * They then pass any modification items to handleModificationEvents. handleInventoryItemsMovements
 * walks each AWS or policy container, filters its EC2 instances through a chain of checks, and
 * appends a source object for each instance that passes. The constructSourceObjectFor* overrides
 * are called from the inherited recovery, failover and failback handlers. Each turns a backup
 * object, an AMI or a failover instance into a source object with disk vids and NIC mappings.
 */
package com.company.product.hypervisors.aws.ict.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.discovery.core.services.VolumeService;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.SourceItemAutoAddedToJobAlarm;
import com.company.product.services.ict.events.VmNotAutoAddedToJobAlarm;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetailsObjectComponentMapping;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetailsObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered under an explicit bean name rather than the default derived from the class name.
 */
@Component("AwsApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

    /**
     * Used both to list the instances of a region and to collect the inventory parents of an
     * instance for the exclusion check.
     */
    @Autowired
    private Ec2InstanceService ec2InstanceService;
    /**
     * Lists the regions under a discovery item when a container points at the whole discovery item
     * rather than at one region.
     */
    @Autowired
    private RegionService regionService;
    /**
     * Gives the volumes of each candidate instance; an instance with none is never added.
     */
    @Autowired
    private VolumeService volumeService;

    /**
     * Every Throwable, including FeatureNotSupportedException for an unhandled job type, leaves as
     * IctServiceException, and rollbackFor = Throwable.class makes the transaction roll back on
     * it.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        try {
            // A JOB_RUN trigger changes nothing for any job type, and modification events are not
            // handled for it either.
            if (IctService.REASON.JOB_RUN.equals(reason)) {
                return;
            }
            // All later reads and changes use the object returned by gr.reattach, not the caller's
            // instance.
            job = gr.reattach(job);

            List<? extends SourceContainer> sourceContainers = job.getContainers();
            List<? extends SourceObject> sourceObjects = job.getObjects();
            List<String> excludedVidList = job.getJobOptions().getExcludedVid();

            // REPLICATION and BACKUP both add from inventory and both check marketplace ids, but
            // only REPLICATION also requires a root volume.
            switch (job.getType()) {
                case REPLICATION:
                    handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, true, true);
                    break;
                case BACKUP:
                    handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, false, true);
                    break;
                case RECOVERY_VMS:
                    handleRepositoryAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    handleTapeAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
                    break;
                case REPLICA_FAILOVER:
                case REPLICA_FAILBACK:
                    handleJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, false);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
            }

            // Modification events run after the movement handler, and only when at least one
            // modification item is given.
            if (modifications != null && !modifications.isEmpty()) {
                handleModificationEvents(modifications);
            }
        } catch (Throwable t) {
            // The original throwable is wrapped as the cause, so callers see a single exception
            // type.
            throw new IctServiceException(t);
        }
    }

    /**
     * Same flow as run, but for site recovery actions; each action type acts only on the listed
     * reasons and ignores all others.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        // This check sits outside the try, so JOB_RUN returns before the action is reattached.
        if (IctService.REASON.JOB_RUN.equals(reason)) {
            return;
        }

        try {
            action = gr.reattach(action);

            List<? extends SourceContainer> sourceContainers = action.getContainers();
            List<? extends SourceObject> sourceObjects = action.getObjects();
            List<String> excludedVidList = action.getExcludedVid();

            switch (action.getType()) {
                case AWS_START_INSTANCE:
                case AWS_STOP_INSTANCE:
                    // Start and stop actions add instances straight from inventory, with no
                    // root-volume or marketplace check.
                    if (reason.equals(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY) || reason.equals(IctService.REASON.AFTER_REPLICATION_JOB_RUN)) {
                        handleInventoryItemsMovements(action, sourceContainers, sourceObjects, excludedVidList, false, false);
                    }
                    break;
                case AWS_FAILOVER:
                    // Failover reacts to job group changes, replication job runs and site recovery
                    // runs.
                    if (reason.equals(IctService.REASON.AFTER_JOB_GROUP_CHANGE) || reason.equals(IctService.REASON.AFTER_REPLICATION_JOB_RUN) || reason.equals(IctService.REASON.AFTER_SITE_RECOVERY_RUN)) {
                        handleJobGroupItemsMovements(action, sourceContainers, sourceObjects, excludedVidList, false);
                    }
                    break;
                case AWS_FAILBACK:
                    // Failback reacts to a failover job run instead of a replication job run.
                    if (reason.equals(IctService.REASON.AFTER_JOB_GROUP_CHANGE) || reason.equals(IctService.REASON.AFTER_REPLICA_FAILOVER_JOB_RUN) || reason.equals(IctService.REASON.AFTER_SITE_RECOVERY_RUN)) {
                        handleJobGroupItemsMovements(action, sourceContainers, sourceObjects, excludedVidList, false);
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported action type: " + action.getType());
            }

            if (modifications != null && !modifications.isEmpty()) {
                handleModificationEvents(modifications);
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Adds new instances from each container to the parent and gathers the instances no longer
     * found in any container. Candidates pass, in order: already in this container, used as a
     * target, excluded, placed under an excluded parent, not accessible, no volumes, no root
     * volume (if checkRootDisk), new items being skipped, and marketplace id (if
     * checkMarketplaceId).
     */
    private void handleInventoryItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects, List<String> excludedVidList, boolean checkRootDisk, boolean checkMarketplaceId)
            throws Exception {
        // New objects are numbered after the highest existing position.
        int lastPosition = getMaxPosition(sourceContainers, sourceObjects);
        Map<String, ? extends SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
        // Starts with the source vids of all existing objects; each vid found during the scan is
        // removed, so what remains was found in no scanned container.
        Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
        // Collected once before the loop; objects added in this call are not in this set.
        Set<String> targetVidSet = getTargetVidSet(sourceObjects);
        Job job = ictOperationUtilityService.getJob(sourceParent);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);

        for (SourceContainer sourceContainer : sourceContainers) {
            TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());

            if (!isPolicyContainer(sourceContainer.getSourceVid()) && sourceLuTypeInfo.getHvType() != CommonConstants.HvType.AWS) {
                //skip source LUs that belong to other hypervisor types
                continue;
            }

            // A container whose inventory item can no longer be loaded is logged and skipped, so
            // none of its instances are removed from sourceVidSet.
            Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, sourceContainer.getSourceVid());

            if (sourceLu == null) {
                alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", new Object[]{sourceContainer.getSourceVid()});
                continue;
            }

            // Source-vid mapping computed for this container only, used to spot instances it
            // already holds.
            Map<String, ? extends SourceObject> currentLuSourceVidSet = getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);
            List<Ec2Instance> vmList;
            // Policy containers take their instances from the parent's policy rule group, and
            // excluded vids are then filtered only by the checks below.
            if (isPolicyContainer(sourceContainer.getSourceVid())) {
                vmList = collectObjectsByPolicyRuleGroup(sourceParent);
            } else {
                vmList = collectChildEc2Instances(sourceLu, excludedVidList);
            }
            for (Ec2Instance vm : vmList) {
                String sourceVid = InventoryTypeService.toVid(vm);

                // Removed before any skip check, so an instance that is found but then skipped
                // still counts as present and is not handled as moved out.
                sourceVidSet.remove(sourceVid);

                if (currentLuSourceVidSet.containsKey(sourceVid)) {
                    //vm already exists in current Lu
                    continue;
                }

                //if vm is being used as target in job or is excluded, skip it
                if (isBeingUsedAsTarget(sourceVid, targetVidSet, logPrefixOptions, vm.getName())
                        || excludedVidList.contains(sourceVid)) {
                    continue;
                }

                // An instance is also skipped when any of its inventory parents, such as its
                // region, is in the excluded list.
                Set<String> parentVidList = ec2InstanceService.collectParents(vm);
                if (!Collections.disjoint(excludedVidList, parentVidList)) {
                    //if vm placed on excluded lu, skip it
                    continue;
                }

                // non-accessible vms are not added to the job
                if (!vm.isAccessible()) {
                    alerter.l7info(logPrefixOptions, "aws.services.job.ict.cannot.add.not.accessible", new Object[]{vm.getName(), sourceLu.getName()});
                    continue;
                }

                // The volume lookup comes after the cheaper checks, so it only runs for instances
                // still eligible.
                List<Volume> volumes = volumeService.getByEc2Instance(vm);
                if (volumes.isEmpty()) {
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{sourceParent}), "aws.services.job.ict.cannot.add.no.volume",
                            new Object[]{vm.getName(), sourceLu.getName()});
                    continue;
                }

                // checkRootDisk is true only for REPLICATION jobs; a backup can take an instance
                // whose volumes include no root disk.
                if (checkRootDisk) {
                    // the source VM must have a root disk
                    if (!vm.hasRootDisk(volumes)) {
                        alerter.l7info(Options.prefixedBy(new Identifiable[]{sourceParent}), "aws.services.job.ict.cannot.add.no.root.volume",
                                new Object[]{vm.getName(), sourceLu.getName()});
                        continue;
                    }
                }

                //skip new VM (within running job) if rtc settings
                if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
                    // This check comes after the accessibility and volume checks, so their log
                    // messages are still written even when new items are being skipped.
                    continue;
                }

                // VMs with a marketplace id are not added automatically
                if (checkMarketplaceId && vm.hasMarketplaceId()) {
                    // Raises a warning alarm for the job instead of adding the instance.
                    alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, new VmNotAutoAddedToJobAlarm(job, vm));
                    continue;
                }

                SourceObject sourceObject = null;
                // Uses the next free position; lastPosition advances only when an object is really
                // added.
                int position = lastPosition + 1;

                if (sourceParent instanceof Job) {

                    switch (job.getType()) {
                        case REPLICATION:
                            // The target region is read from the container's target vid list at
                            // the LU index and must already exist.
                            String targetLuVid = sourceContainer.getTargetVid().get(AwsConstants.JS_LU_INDEX);
                            Region region = (Region) InventoryUtils.getExisting(gr, targetLuVid);

                            //replicate only from same type of regions
                            if (!region.getDiscoveryItem().getType().equals(vm.getDiscoveryItem().getType())) {
                                // A region of a different discovery type leaves sourceObject null,
                                // so nothing is added and the position is not used up.
                                break;
                            }

                            String replicaName = jobOperationUtilityService.createTargetObjectName(job.getType(), job.getJobOptions().getNamingType(), vm.getName(), vm.getName());
                            sourceObject = constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, replicaName, targetLuVid, targetLuVid, null, null, null, InventoryTypeService.toVidArray(volumes), null, false, null, null);
                            break;
                        case BACKUP:
                            // The first target vid is the storage vid; detectTargetVid may replace
                            // it and supply a target vid, and when it returns null the container's
                            // storage vid is kept with no target vid.
                            String targetStorageVid = sourceContainer.getTargetVid().get(0);
                            String targetVid = null;
                            Pair<String, String> targetVidTargetStorageVidPair = detectTargetVid(sourceContainer, vm, targetStorageVid, job.getJobOptions().isMapNewSourceItem(), logPrefixOptions);
                            if (targetVidTargetStorageVidPair != null) {
                                targetVid = targetVidTargetStorageVidPair.getOne();
                                targetStorageVid = targetVidTargetStorageVidPair.getTwo();
                            }
                            sourceObject = constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, vm.getName(), null, targetStorageVid, null, null, null, InventoryTypeService.toVidArray(volumes), null, false, null, targetVid);
                            break;
                        default:
                            throw new FeatureNotSupportedException();
                    }


                } else if (sourceParent instanceof SiteRecoveryAction) {
                    SiteRecoveryAction action = (SiteRecoveryAction) sourceParent;
                    switch (action.getType()) {
                        // Start and stop actions need only the source vid, position and name; no
                        // target region, storage or disks are set.
                        case AWS_START_INSTANCE:
                        case AWS_STOP_INSTANCE:
                            sourceObject = constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, vm.getName(), null, null, null, null, null, null, null, false, null, null);
                            break;
                        default:
                            throw new FeatureNotSupportedException();
                    }
                } else {
                    throw new FeatureNotSupportedException();
                }

                // Example: with lastPosition 4, the first added instance gets position 5 and
                // lastPosition becomes 5, so the next one gets 6.
                if (sourceObject != null) {
                    addSourceObjectToParent(sourceParent, sourceObject);
                    lastPosition++;
                    alerter.l7info(logPrefixOptions, "services.ict.add.ict4", new Object[]{vm.getName(), sourceVid, sourceLu.getName(), sourceContainer.getSourceVid()});
                    alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, new SourceItemAutoAddedToJobAlarm(job, vm,
                                    eventRenderingService.describe(EventConstants.ACTIVITY.NONE, vm.getHvType(), InventoryTypeService.toVid(vm))));
                }
            }

        }
        // Only the existing objects whose vids were not seen in any scanned container are handed
        // to handleVmMovedOutOfSlu.
        handleVmMovedOutOfSlu(sourceParent, CollectionUtils.collect(mappings, sourceVidSet));
        // The parent is saved and flushed once, after all additions and moved-out handling.
        gr.saveAndFlush(sourceParent);
    }

    /**
     * A region yields its own instances; a discovery item yields the instances of each region
     * whose vid is not excluded. Any other parent type, or any failure, is thrown as
     * IctServiceException.
     */
    private List<Ec2Instance> collectChildEc2Instances(Identifiable parent, List<String> excludedVidList) throws IctServiceException {
        try {
            if (parent instanceof Region) {
                return ec2InstanceService.getByRegion((Region) parent);
            } else if (parent instanceof AwsDiscoveryItem) {
                List<Region> regions = regionService.get((AwsDiscoveryItem) parent);
                List<Ec2Instance> ec2Instances = new ArrayList<>();
                for (Region region : regions) {
                    // Only whole excluded regions are filtered here; single excluded instances are
                    // filtered by the caller.
                    if (excludedVidList.contains(InventoryTypeService.toVid(region))) {
                        continue;
                    }
                    ec2Instances.addAll(ec2InstanceService.getByRegion(region));
                }
                return ec2Instances;
            } else {
                throw new FeatureNotSupportedException();
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        // Takes the most recent savepoint that has a root disk; with none, the disk and NIC arrays
        // stay null and the NIC mapping list stays empty.
        Savepoint savepoint = bo.getLastSavepointHasRootDisk();
        String[] diskVidList = savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualDisks()) : null;
        String[] nicVidList = savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualNics()) : null;

        List<String> targetVids = sourceContainer.getTargetVid();
        // Holds every target vid after the first, shifted down one index. Example: a list of six
        // target vids gives five other target vids, entry 1 becoming entry 0.
        List<String> otherTargetVids = new ArrayList<>(5);

        // every target vid after the first one is an other target vid
        for (int i = 1; i < targetVids.size(); i++) {
            otherTargetVids.add(i - 1, targetVids.get(i));
        }

        String targetLuVid = sourceContainer.getTargetVid().get(AwsConstants.JS_LU_INDEX);

        List<ComponentMapping> nicCmList = new ArrayList<>();
        try {
            // If building the mappings throws, the object is still built with the empty NIC
            // mapping list.
            nicCmList = createNicMappingListFromOtherTargetVids(nicVidList, otherTargetVids, JobObjectComponentMapping.class);
        } catch (Exception e) {
            //skip
        }
        SourceObject sourceObject = constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, targetName, targetLuVid, null, null, null, nicCmList, diskVidList, null, false, null, null);
        // Instance type, VPC, key pair and the classic launch flag are copied from the container
        // unchanged, with no fallback.
        sourceObject.setTargetInstanceType(sourceContainer.getTargetInstanceType())
                .setTargetVpcVid(sourceContainer.getTargetVpcVid())
                .setTargetKeyPairVid(sourceContainer.getTargetKeyPairVid())
                .setLaunchIntoEc2Classic(sourceContainer.getLaunchIntoEc2Classic());
        return sourceObject;
    }

    /**
     * AWS has no flash boot; the exception reaches the caller.
     */
    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        throw new FeatureNotSupportedException("Flash boot is not supported for AWS");
    }

    /**
     * Builds a failover object from the AMI's last savepoint. It returns null when the container
     * targets a region other than the AMI's own region.
     */
    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, VirtualMachine vm) {
        // The vm is cast to Ami, so any other VirtualMachine type here fails with a
        // ClassCastException.
        String amiRegionVid = InventoryTypeService.toVid(((Ami) vm).getRegion());

        Savepoint savepoint = vm.getLastSavepoint();
        String[] diskVidList = InventoryTypeService.toVidArray(savepoint.getVirtualDisks());
        String[] nicVidList = InventoryTypeService.toVidArray(savepoint.getVirtualNics());
        List<String> otherTargetVids = new ArrayList<>();

        String targetLuVid, targetVpcVid, targetSubnetVid, targetAzVid, targetSgVids, targetKpVid;
        Class<? extends ComponentMapping> cmCls = JobObjectComponentMapping.class;
        // For a job the six target vids are read from the container's target vid list by index;
        // for a site recovery action they come from typed getters, and the failover-action mapping
        // class is used.
        if (sourceParent instanceof Job) {
            List<String> targetVidList = sourceContainer.getTargetVid();
            targetLuVid = targetVidList.get(AwsConstants.JS_LU_INDEX);
            targetVpcVid = targetVidList.get(AwsConstants.JS_VPC_INDEX);
            targetSubnetVid = targetVidList.get(AwsConstants.JS_SUBNET_INDEX);
            targetAzVid = targetVidList.get(AwsConstants.JS_AZ_INDEX);
            targetSgVids = targetVidList.get(AwsConstants.JS_SG_INDEX);
            targetKpVid = targetVidList.get(AwsConstants.JS_KP_INDEX);
        } else if (sourceParent instanceof SiteRecoveryAction) {
            targetLuVid = sourceContainer.getTargetLuVid();
            targetVpcVid = sourceContainer.getTargetVpcVid();
            targetSubnetVid = sourceContainer.getTargetSubnetVid();
            targetAzVid = sourceContainer.getTargetAvailabilityZoneVid();
            targetSgVids = sourceContainer.getTargetSecurityGroupVids();
            targetKpVid = sourceContainer.getTargetKeyPairVid();
            cmCls = SiteRecoveryFailoverActionDetailsObjectComponentMapping.class;
        } else {
            throw new FeatureNotSupportedException();
        }

        // If the container isn't for this VM's region, skip it.
        if (!targetLuVid.equals(amiRegionVid)) {
            // Returning null builds no object for a container whose target region differs from the
            // AMI's region.
            return null;
        }

        // The order vpc, subnet, availability zone, security groups, key pair matches the layout
        // that createNicMappingListFromOtherTargetVids reads.
        otherTargetVids.add(targetVpcVid);
        otherTargetVids.add(targetSubnetVid);
        otherTargetVids.add(targetAzVid);
        otherTargetVids.add(targetSgVids);
        otherTargetVids.add(targetKpVid);

        List<ComponentMapping> nicCmList = new ArrayList<>();
        try {
            // Unlike recovery and failback, a failure here is reported through alerter.error
            // before the object is built without NIC mappings.
            nicCmList = createNicMappingListFromOtherTargetVids(nicVidList, otherTargetVids, cmCls);
        } catch (Exception ex) {
            alerter.error(ex);
        }
        SourceObject sourceObject = constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, targetName, targetLuVid, null, null, null, nicCmList, diskVidList, null, false, null, null);

        // The container's type wins; if it is null the savepoint's type is used. Either one is
        // then replaced by the default for the savepoint's virtualization type when it is null or
        // not supported for that type.
        String instanceType = sourceContainer.getTargetInstanceType();
        // fall back to the savepoint's instance type, then to the default for its virtualization type
        if (instanceType == null && savepoint.getInstanceType() != null) {
            instanceType = savepoint.getInstanceType();
        }
        if (instanceType == null || !AwsUtils.isInstanceTypeSupported(instanceType, false, savepoint.getVirtualizationType())) {
            instanceType = AwsUtils.getDefaultInstanceType(savepoint.getVirtualizationType());
        }
        // VPC and key pair are taken from the container's getters in both branches, not from the
        // values read above.
        sourceObject
                .setTargetInstanceType(instanceType)
                .setTargetVpcVid(sourceContainer.getTargetVpcVid())
                .setTargetKeyPairVid(sourceContainer.getTargetKeyPairVid())
                .setLaunchIntoEc2Classic(sourceContainer.getLaunchIntoEc2Classic());
        return sourceObject;
    }

    /**
     * Builds a failback object from the live EC2 instance that the AMI failed over to. It returns
     * null when that instance is no longer in inventory.
     */
    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, VirtualMachine vm) {
        Ami ami = (Ami) vm;
        Ec2Instance failoverEc2Instance = (Ec2Instance) InventoryUtils.get(gr, ami.getFailoverTargetVid());
        if (failoverEc2Instance == null) {
            return null;
        }

        // Disks and NICs come from the current failover instance, not from a savepoint.
        String[] diskVidList = InventoryTypeService.toVidArray(failoverEc2Instance.getVirtualDisks());
        String[] nicVidList = InventoryTypeService.toVidArray(failoverEc2Instance.getVirtualNics());

        List<String> otherTargetVids = new ArrayList<>();
        String targetLuVid, targetVpcVid, targetSubnetVid, targetAzVid, targetSgVids, targetKpVid;
        Class<? extends ComponentMapping> cmCls = JobObjectComponentMapping.class;

        // Same target vid sources as failover, except that an action parent uses the
        // failback-action mapping class.
        if (sourceParent instanceof Job) {
            List<String> targetVidList = sourceContainer.getTargetVid();
            targetLuVid = targetVidList.get(AwsConstants.JS_LU_INDEX);
            targetVpcVid = targetVidList.get(AwsConstants.JS_VPC_INDEX);
            targetSubnetVid = targetVidList.get(AwsConstants.JS_SUBNET_INDEX);
            targetAzVid = targetVidList.get(AwsConstants.JS_AZ_INDEX);
            targetSgVids = targetVidList.get(AwsConstants.JS_SG_INDEX);
            targetKpVid = targetVidList.get(AwsConstants.JS_KP_INDEX);
        } else if (sourceParent instanceof SiteRecoveryAction) {
            targetLuVid = sourceContainer.getTargetLuVid();
            targetVpcVid = sourceContainer.getTargetVpcVid();
            targetSubnetVid = sourceContainer.getTargetSubnetVid();
            targetAzVid = sourceContainer.getTargetAvailabilityZoneVid();
            targetSgVids = sourceContainer.getTargetSecurityGroupVids();
            targetKpVid = sourceContainer.getTargetKeyPairVid();
            cmCls = SiteRecoveryFailbackActionDetailsObjectComponentMapping.class;
        } else {
            throw new FeatureNotSupportedException();
        }

        otherTargetVids.add(targetVpcVid);
        otherTargetVids.add(targetSubnetVid);
        otherTargetVids.add(targetAzVid);
        otherTargetVids.add(targetSgVids);
        otherTargetVids.add(targetKpVid);

        List<ComponentMapping> nicCmList = new ArrayList<>();
        try {
            nicCmList = createNicMappingListFromOtherTargetVids(nicVidList, otherTargetVids, cmCls);
        } catch (Exception e) {
            //skip
        }
        SourceObject sourceObject = constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, targetName, targetLuVid, null, null, null, nicCmList, diskVidList, null, false, null, null);

        // Only site recovery actions carry a target instance access type.
        if (sourceParent instanceof SiteRecoveryAction) {
            sourceObject.setTargetInstanceAccessType(sourceContainer.getTargetInstanceAccessType());
        }
        // The instance type is taken from the container as is, without the savepoint or default
        // fallback used for failover.
        sourceObject.setTargetInstanceType(sourceContainer.getTargetInstanceType())
                .setTargetVpcVid(sourceContainer.getTargetVpcVid())
                .setTargetKeyPairVid(sourceContainer.getTargetKeyPairVid())
                .setLaunchIntoEc2Classic(sourceContainer.getLaunchIntoEc2Classic());
        return sourceObject;
    }

    /**
     * Replication from a backup is not offered for AWS; the exception reaches the caller.
     */
    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        throw new FeatureNotSupportedException("Replication from backup is not supported for AWS");
    }

    /**
     * Builds one mapping per NIC vid and puts every NIC on the same subnet, security groups and
     * availability zone from otherTargetVids. A null or empty NIC array gives an empty list.
     */
    private List<ComponentMapping> createNicMappingListFromOtherTargetVids(String[] nicVidList, List<String> otherTargetVids, Class componentMappingCls) throws Exception {
        List<ComponentMapping> nicCmList = new ArrayList<>();
        if (nicVidList != null && nicVidList.length > 0) {
            // otherTargetVids: vpc, subnet, availability zone, security groups, key pair
            for (String nicVid : nicVidList) {
                String nicIdentifier = getNicIdentifier(nicVid);
                // Creates the mapping reflectively, so the given class needs an accessible
                // no-argument constructor and must extend ComponentMapping.
                ComponentMapping mapping = (ComponentMapping) componentMappingCls.newInstance();
                // Target and current values are set to the same vids, and both mapping types are
                // set to NORMAL.
                mapping.setSourceVid(nicVid)
                        .setType(ComponentMapping.MAPPING_TYPE.NORMAL)
                        .setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL)
                        .setTargetVid(otherTargetVids.get(AwsConstants.JO_SUBNET_INDEX))
                        .setTargetCurrentVid(otherTargetVids.get(AwsConstants.JO_SUBNET_INDEX))
                        .setSourceIdentifier(nicIdentifier)
                        .setSecurityGroupVids(otherTargetVids.get(AwsConstants.JO_SG_INDEX))
                        .setSecurityGroupCurrentVids(otherTargetVids.get(AwsConstants.JO_SG_INDEX))
                        .setAvailabilityZoneVid(otherTargetVids.get(AwsConstants.JO_AZ_INDEX))
                        .setAvailabilityZoneCurrentVid(otherTargetVids.get(AwsConstants.JO_AZ_INDEX));
                nicCmList.add(mapping);
            }
        }
        return nicCmList;
    }
}
