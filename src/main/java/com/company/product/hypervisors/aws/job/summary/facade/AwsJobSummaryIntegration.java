/*
 * Supplies the AWS side of job summaries: per-job source size and disk totals, a summary for one
 * job object inside a job, per-region EBS and EBS snapshot usage across many jobs, and identity
 * details for an AMI or EC2 instance source. Size figures come from the shared job object summary
 * service or from inventory objects looked up through the repository gr. Results are merged in
 * memory and nothing is written to inventory. Account names from the discovery service are added
 * to parent names, so "account > item" labels appear in the summaries.
 */
package com.company.product.hypervisors.aws.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean that the job summary framework calls through the hooks of
 * AbstractJobSummaryIntegration.
 */
@Component
public class AwsJobSummaryIntegration extends AbstractJobSummaryIntegration {

    /**
     * Used only to measure the space of target AMIs when building per-region usage.
     */
    @Autowired
    private AmiService amiService;

    /**
     * Looks up the AWS account name for a vid; an empty result means no account prefix is added to
     * labels.
     */
    @Autowired
    private AwsDiscoveryService awsDiscoveryService;

    /**
     * Fills storage totals for the recovery and replication job types. Tape recovery counts only
     * when it restores a tape backup to a VM; otherwise the dto is left as it was. Any other type
     * fails, and every failure, including the unsupported-type one, reaches the caller wrapped in
     * JobSummaryServiceException.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException {
        try {
            switch(job.getType()) {
                case RECOVERY_VMS:
                case REPLICATION:
                case REPLICA_FAILOVER:
                case REPLICA_FAILBACK:
                    processStorageInfo(context, dto, job);
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    if (job.isRecoveryTapeBackupToVm()) {
                        processStorageInfo(context, dto, job);
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException("the job type is not supported");
            }
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Sums capacity and disk count over all job objects from their marked components. For example,
     * objects reporting 1000 KB with 2 disks and 500 KB with 1 disk give 1500 KB and 3 disks. A
     * job with no objects sets both values to zero.
     */
    private void processStorageInfo(SummaryContext context, JobInfoDto dto, Job job) {
        long totalSizeKb = 0;
        int diskCount = 0;

        for(JobObject jobObject : job.getObjects()) {
            GetMarkedComponentsInfoResponse response = jobObjectSummaryService.getMarkedComponentsInfo(jobObject);
            totalSizeKb += response.getCapacityInKb();
            diskCount += response.getDiskCount();
        }

        dto.setSourcesSize(totalSizeKb)
                .setDiskCount(diskCount);
    }

    /**
     * Handles only a job object vid whose container is a job vid. A null container, a container of
     * another type, or any other resource type ends in FeatureNotSupportedException, which is then
     * wrapped like every other failure.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
        try {
            // The vid splits into a type string and a numeric id; an unknown type string maps to
            // null and is rejected below.
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
            ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());
            if (resourceNonHvType == null) {
                throw new FeatureNotSupportedException("resource type is not supported");
            }

            Object dto = null;
			if (resourceNonHvType == ResourceConstants.TYPE.JOB_OBJECT) {
				if ((containerVid != null) && InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
                    // getExisting is used here, unlike the plain get calls elsewhere, so the job
                    // object must already exist in inventory.
                    JobObject jo = InventoryUtils.getExisting(gr, vidInfo);
                    dto = createJobObjectSummary(jo, jeStepVid);
                } else {
					throw new FeatureNotSupportedException("request type is not supported");
				}
            } else {

            	throw new FeatureNotSupportedException("resource type is not supported");
            }
            return dto;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Groups space by region into two buckets: EBS for recovery, failover, failback and tape-to-VM
     * jobs, and EBS snapshots for replication jobs. Other job types add nothing.
     */
    @Override
    public List<StorageInfoDto> collectCustomStorages(List<Job> jobs) throws JobSummaryServiceException {
        List<StorageInfoDto> result = new ArrayList<StorageInfoDto>();
        Map<String, Long> regionUsedEbsMap = new HashMap<>();
        Map<String, Long> regionUsedEbsSnapshotMap = new HashMap<>();
        // Shared by both addStorages calls, so a region present in both buckets is resolved and
        // named only once.
        Map<String, String> regionNameMap = new HashMap<>();
        for (Job job : jobs) {
            switch(job.getType()) {
                case RECOVERY_VMS:
                case REPLICA_FAILOVER:
                case REPLICA_FAILBACK:
                    addUsedSpace(regionUsedEbsMap, job);
                    break;
                case REPLICATION:
                    addUsedSpace(regionUsedEbsSnapshotMap, job);
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    if (job.isRecoveryTapeBackupToVm()) {
                        addUsedSpace(regionUsedEbsMap, job);
                    }
                    break;
                default:
                    break;
            }
        }
        addStorages(result, AwsConstants.STORAGE_TYPE.EBS, regionUsedEbsMap, regionNameMap);
        addStorages(result, AwsConstants.STORAGE_TYPE.EBS_SNAPSHOT, regionUsedEbsSnapshotMap, regionNameMap);
        return result;
    }

    /**
     * Returns the AWS identifier as the custom id, the AMI id for an AMI and the instance id for
     * an EC2 instance, plus the uuid. Any other source, or null, fails with a message naming the
     * vid or "null".
     */
    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
        String customId = null;
        String hwUuid = null;
        if (sourceItem instanceof Ami) {
            customId = ((Ami) sourceItem).getAmiId();
            hwUuid = ((Ami) sourceItem).getUuid();
        } else if (sourceItem instanceof Ec2Instance) {
            customId = ((Ec2Instance) sourceItem).getInstanceId();
            hwUuid = ((Ec2Instance) sourceItem).getUuid();
        } else {
            throw new FeatureNotSupportedException("unsupported source: " + ((sourceItem == null) ? "null" : InventoryTypeService.toVid(sourceItem)));
        }

        return new ListJobSavepointsResponse.JobObjectInfo(InventoryTypeService.toVid(sourceItem),
                                                           sourceItem.getName(), hwUuid, customId);
    }

    /**
     * Replication, replica failover and replica failback jobs report no transporter use; every
     * other job type reports that it uses transporters.
     */
    @Override
    protected boolean isJobUsesTransporters(Job job) {
        boolean isReplicationJob = (job.getType() == Job.TYPE.REPLICATION);
        boolean isReplicaFailoverFailbackJob = (job.getType() == Job.TYPE.REPLICA_FAILOVER)
                                            || (job.getType() == Job.TYPE.REPLICA_FAILBACK);
        return !isReplicationJob && !isReplicaFailoverFailbackJob;
    }
    /**
     * Builds a placeholder target for a job object that has no target yet. Size, savepoint count
     * and last savepoint are fixed defaults. Power state is unknown.
     */
    private MappedItemDto createMappedItemDtoForNew(JobObject jobObject){
        MappedItemDto targetDto = new MappedItemDto();
        Identifiable target;
        Set<String> mappedStorages = new HashSet<String>(2);
        Set<String> mappedNetworks = new HashSet<String>(2);
        // Only mappings whose target is a VPC, subnet or availability zone add a network name; the
        // storage set stays empty.
        if(null != jobObject.getComponentMappings()){
            for (ComponentMapping cmp : jobObject.getComponentMappings()){
                if(cmp != null && !StringUtils.isBlank(cmp.getTargetVid())){
                    target = InventoryUtils.get(gr, cmp.getTargetVid());
                    if ((target instanceof Vpc) || (target instanceof Subnet) || (target instanceof AvailabilityZone)) {
                        mappedNetworks.add(target.getName());
                    }
                }
            }
        }
        Identifiable mappedTarget = null;
        // The target location vid takes priority over the target storage vid when both are set.
        String targetVid = null != jobObject.getTargetLuVid() ? jobObject.getTargetLuVid() : jobObject.getTargetStorageVid();
        if(null != targetVid){
            mappedTarget = InventoryUtils.get(gr, targetVid);
        }

        String accountName = awsDiscoveryService.getAwsAccountName(targetVid);

        // With an empty account name the parent is the target's plain name. With account "A" and
        // display name "B" it becomes "A > B". Without a resolved target the parent stays null.
        String parentName = null == mappedTarget ? null
                : (accountName.isEmpty() ? mappedTarget.getName() : accountName + " > " + mappedTarget.getDisplayName());

        targetDto.setVid(null)
                .setName(jobObject.getTargetName())
                .setSizeKb(0)
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setParentName(parentName)
                .setParentVid(null == mappedTarget ? null : InventoryTypeService.toVid(mappedTarget))
                .setNetworks(mappedNetworks)
                .setStorages(mappedStorages)
                .setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(jobObject))
                .setSavepointCount(0)
                .setLastSavepointTimestamp(null);
        return targetDto;
    }

    /**
     * Adds each job object's space to the entry of its region, creating that entry at zero first.
     * Capacities in KB are multiplied by 1024 before they are added; for example 2048 KB adds
     * 2097152.
     */
    private void addUsedSpace(Map<String, Long> regionUsedSpaceMap, Job job) {
        // For restores to the original location, the region and size come from the AMI's original
        // info and the original EC2 instance. Sources that are not AMIs, or that have no original
        // info, add nothing.
        if (job.getJobOptions().getTargetLocationType() == JobOptions.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION) {
            for (JobObject jobObject : job.getObjects()) {
                Identifiable identifiable = InventoryUtils.get(gr, jobObject.getSourceVid());
                long jobObjectUsedSpace = 0;

                if (identifiable instanceof Ami) {
                    OriginalInfo originalInfo = ((Ami) identifiable).getOriginalInfo();
                    if (originalInfo != null) {
                        String regionVid = originalInfo.getLuVid();
                        String sourceVid = originalInfo.getVid();
                        Identifiable sourceInstance = InventoryUtils.get(gr, sourceVid);

                        if (sourceInstance instanceof Ec2Instance) {
                            Ec2Instance ec2Instance = (Ec2Instance) sourceInstance;
                            jobObjectUsedSpace += ec2Instance.getCapacityKb() * 1024;
                        }

                        // The region is added even when the original source is not an EC2
                        // instance, so it can still be listed with zero usage.
                        if(!regionUsedSpaceMap.containsKey(regionVid)){
                            regionUsedSpaceMap.put(regionVid, 0L);
                        }
                        Long currentUsedSpace = regionUsedSpaceMap.get(regionVid);
                        Long newUsedSpace = currentUsedSpace + jobObjectUsedSpace;
                        regionUsedSpaceMap.put(regionVid, newUsedSpace);
                    }
                }
            }
        } else {
            // For other targets the region comes from the object's target location vid. An object
            // without a target still creates its region entry with zero, and a null region becomes
            // a null key that addStorages skips.
            for (JobObject jobObject : job.getObjects()) {
                String regionVid = jobObject.getTargetLuVid();
                String targetVid = jobObject.getTargetVid();
                long jobObjectUsedSpace = 0;
                if (targetVid != null) {
                    Identifiable identifiable = InventoryUtils.get(gr, targetVid);
                    if (identifiable instanceof Ami) {
                        jobObjectUsedSpace += amiService.getUsedSpaceInKb((Ami) identifiable) * 1024;
                    } else if (identifiable instanceof Ec2Instance) {
                        Ec2Instance ec2Instance = (Ec2Instance) identifiable;
                        jobObjectUsedSpace += ec2Instance.getCapacityKb() * 1024;
                    }
                }

                if (!regionUsedSpaceMap.containsKey(regionVid)) {
                    regionUsedSpaceMap.put(regionVid, 0L);
                }
                Long currentUsedSpace = regionUsedSpaceMap.get(regionVid);
                Long newUsedSpace = currentUsedSpace + jobObjectUsedSpace;
                regionUsedSpaceMap.put(regionVid, newUsedSpace);
            }
        }
    }

    /**
     * Emits one entry per non-null region, marked online and of unlimited size, with the region
     * name looked up from the region uuid in the translation resources.
     */
    private void addStorages(List<StorageInfoDto> result, AwsConstants.STORAGE_TYPE storageType,
                             Map<String, Long> regionUsedSpaceMap, Map<String, String> regionNameMap) {
        for (String regionVid : regionUsedSpaceMap.keySet()) {
            if (regionVid != null) {
                if (!regionNameMap.containsKey(regionVid)) {
                    // Cached in regionNameMap, so each region is loaded from inventory once across
                    // both storage types.
                    Region region = InventoryUtils.get(gr, regionVid);
                    regionNameMap.put(regionVid, Lang.get("aws.region." + region.getUuid()));
                }
                StorageInfoDto storageInfoDto = new StorageInfoDto()
                        .setVid(regionVid)
                        .setType(storageType.toString())
                        .setUsed(regionUsedSpaceMap.get(regionVid))
                        .setName(regionNameMap.get(regionVid))
                        .setOnline(true)
                        .setInfiniteSize(true);
                result.add(storageInfoDto);
            }
        }
    }

    /**
     * Only objects without a target vid get a placeholder target; otherwise null is passed and the
     * summary service builds the target itself. Non-empty account names are then added to the
     * parent names of the source and the target.
     */
    private JobObjectSummaryDto createJobObjectSummary(JobObject jobObject, String jeStepVid) {
        MappedItemDto targetDto = null;

        if (null == jobObject.getTargetVid()) {
            targetDto = createMappedItemDtoForNew(jobObject);
        }

        JobObjectSummaryDto jobObjectSummaryDto = jobObjectSummaryService.createJobObjectSummary(jobObject, targetDto, jeStepVid);

        String sourceAccountName = awsDiscoveryService.getAwsAccountName(jobObject.getSourceVid());
        String targetAccountName = awsDiscoveryService.getAwsAccountName(jobObject.getTargetVid());

        if (!sourceAccountName.isEmpty()) {
            jobObjectSummaryDto.getSource().addToParentName(sourceAccountName);
        }
        if (!targetAccountName.isEmpty()) {
            jobObjectSummaryDto.getTarget().addToParentName(targetAccountName);
        }

        return jobObjectSummaryDto;
    }

    /**
     * The transporter settings come from targetJob, while the regions to check come from
     * sourceJob's objects.
     */
    @Override
    public boolean canMergeTargetTransporters(Job sourceJob, Job targetJob) throws JobSummaryServiceException {
        TransporterHost sourceTransporter = targetJob.getJobOptions().getSourceTransporterHost();
        // The region check runs only when a source transporter is set and the transporter type is
        // ALL; in every other case merging is allowed.
        if (sourceTransporter != null && targetJob.getJobOptions().getTransporterType() == JobOptions.TRANSPORTER_TYPE.ALL) {
            Region transporterRegion = (sourceTransporter.getAwsDeploymentInfo() != null) ?
                    sourceTransporter.getAwsDeploymentInfo().getRegion() : null;

            List<JobObject> sourJobObjects = sourceJob.getObjects();
            for(JobObject jo : sourJobObjects) {
                Pair<String, Long> sourceLuInfo = InventoryTypeService.fromVid(jo.getSourceVid());
                // Each source must be an existing EC2 instance; getExisting is used, unlike the
                // plain get calls.
                Ec2Instance ec2Instance = InventoryUtils.getExisting(gr, sourceLuInfo);

                // every source instance must be in the transporter's region
                if ((transporterRegion != null) &&
                        !ec2Instance.getRegion().getUuid().equals(transporterRegion.getUuid())) {
                    // The first instance outside the transporter's region blocks the merge. If the
                    // transporter has no deployment region, no instance can block it.
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * AWS replication jobs always report support for a job speed setting.
     */
    @Override
    public boolean supportsJobSpeedForReplicationJob() {
        return true;
    }

}
