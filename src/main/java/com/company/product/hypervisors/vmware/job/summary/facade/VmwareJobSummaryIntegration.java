/*
 * Fills the VMware part of job summaries. collect adds source size, disk count and datastore use
 * for job types that write VMs, and getSummaryInfo answers per-resource requests for a job object
 * or a datastore. collectJobObjectInfo and getSourceObjectCount describe a job's sources. The
 * summary-building paths share the inventory lookups and jobObjectSummaryService from the base
 * class. collect and getSummaryInfo run in read-only transactions and rethrow every failure as
 * JobSummaryServiceException.
 */
package com.company.product.hypervisors.vmware.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.call.CountVmTypesResponse;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.job.summary.facade.dto.DatastoreSummaryDto;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.job.summary.facade.integration.dto.SourceObjectCountDto;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The VMware part of the job summaries: the size and disks of the VMs a job writes, the datastores
 * they take, and the summaries of datastores and job objects.
 */
@Component
public class VmwareJobSummaryIntegration extends AbstractJobSummaryIntegration {

    /**
     * Counts VMs and templates when the job's sources are VMs.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;
    /**
     * Counts VMs and templates when the job's sources are backups.
     */
    @Autowired
    private BackupService backupService;

    /**
     * Wraps every failure, unsupported job types included, in JobSummaryServiceException.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException {
        try {
            switch (job.getType()) {
                // These types all get the source size, disk count and datastore accounting.
                case REPLICATION:
                case RECOVERY_VMS:
                case FLASH_BOOT:
                case REPLICA_FAILOVER:
                case REPLICA_FAILBACK:
                case REAL_TIME_REPLICATION:
                case REAL_TIME_REPLICA_FAILOVER:
                    processStorageInfo(context, dto, job);
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    // only a recovery to a VM writes to datastores
                    if (job.isRecoveryTapeBackupToVm()) {
                        processStorageInfo(context, dto, job);
                    }
                    break;
                case RECOVERY_FILES:
                case RECOVERY_OBJECTS:
                    // item recovery writes no VM
                    break;
                default:
                    throw new FeatureNotSupportedException("the job type is not supported");
            }
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Returns a JobObjectSummaryDto for a job object under a job, a DatastoreSummaryDto for a
     * VMware datastore, and throws for anything else; a null containerVid sends a job object to
     * the unsupported branch.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
        try {
            // The type string from the vid is tried first as a non-hypervisor resource type and
            // only then as a VMware type.
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
            ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());
            if (resourceNonHvType != null) {
                // a job object is summarized only under its job
                if (ResourceConstants.TYPE.JOB_OBJECT.equals(resourceNonHvType)
                        && containerVid != null && InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
                    JobObject jo = (JobObject) InventoryUtils.getExisting(gr, resourceVid);
                    return createJobObjectSummary(jo, jeStepVid);
                }
                throw new FeatureNotSupportedException("resource type is not supported");
            }
            // valueOf throws for a string that is not a VMware type; the catch below wraps that
            // like any other failure.
            VmwareConstants.TYPE resourceType = VmwareConstants.TYPE.valueOf(vidInfo.getOne());
            if (VmwareConstants.TYPE.VMWARE_DATASTORE.equals(resourceType)) {
                return createDatastoreSummary(resourceVid);
            }
            throw new FeatureNotSupportedException("resource type is not supported");
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
        if (!(sourceItem instanceof VirtualMachine)) {
            // A null source is reported as "null" in the message instead of being turned into a
            // vid.
            throw new FeatureNotSupportedException("unsupported source: " + (null == sourceItem ? "null" : InventoryTypeService.toVid(sourceItem)));
        }
        VirtualMachine vm = (VirtualMachine) sourceItem;
        return new ListJobSavepointsResponse.JobObjectInfo(InventoryTypeService.toVid(vm), vm.getName(),
                vm.getUuid(), vm.getInstanceUuid());
    }

    /**
     * Returns false only for the two failover types; every other job type counts as using
     * transporters.
     */
    @Override
    protected boolean isJobUsesTransporters(Job job) {
        // a replica failover only powers the replica on
        return job.getType() != Job.TYPE.REPLICA_FAILOVER && job.getType() != Job.TYPE.REAL_TIME_REPLICA_FAILOVER;
    }

    @Override
    public SourceObjectCountDto getSourceObjectCount(Job job) {
        int vmCount = 0;
        int vmTemplateCount = 0;
        // Copied into a list so the first vid can be read by index.
        List<String> vidList = new ArrayList<>(jobService.getSourceVids(job));
        // With no sources both counts stay 0.
        if (!vidList.isEmpty()) {
            // the first vid tells whether the sources are VMs or backups
            if (InventoryTypeService.isVm(vidList.get(0))) {
                CountVmTypesResponse response = virtualMachineService.countVmTypes(vidList);
                vmCount = response.getVmCount();
                vmTemplateCount = response.getVmTemplateCount();
            } else {
                com.company.product.services.backup.core.call.CountVmTypesResponse response = backupService.countVmTypes(vidList);
                vmCount = response.getVmCount();
                vmTemplateCount = response.getVmTemplateCount();
            }
        }
        return new SourceObjectCountDto(vmCount, vmTemplateCount);
    }

    private Object createDatastoreSummary(String vid) {
        Datastore datastore = (Datastore) InventoryUtils.getExisting(gr, vid);
        // The location is the parent's name when the parent is Identifiable, otherwise null.
        Hierarchical parent = datastore.getParent();
        return new DatastoreSummaryDto()
                .setFree(datastore.getFreeSpace())
                .setSize(datastore.getCapacity())
                .setLocation(parent instanceof Identifiable ? ((Identifiable) parent).getName() : null);
    }

    private JobObjectSummaryDto createJobObjectSummary(JobObject jobObject, String jeStepVid) {
        // a mapped item is built only while the target VM does not exist yet
        MappedItemDto targetDto = null == jobObject.getTargetVid() ? createMappedItemDtoForNew(jobObject) : null;
        // targetDto is null once the target VM exists; jeStepVid is passed through unchanged.
        return jobObjectSummaryService.createJobObjectSummary(jobObject, targetDto, jeStepVid);
    }

    private MappedItemDto createMappedItemDtoForNew(JobObject jobObject) {
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = jobObjectSummaryService.getMappedComponentType(jobObject.getComponentMappings());
        // A target LU vid wins over the target storage vid; with neither, the parent name and vid
        // stay null.
        String targetVid = null != jobObject.getTargetLuVid() ? jobObject.getTargetLuVid() : jobObject.getTargetStorageVid();
        Identifiable mappedTarget = null != targetVid ? (Identifiable) InventoryUtils.get(gr, targetVid) : null;
        // Fields only an existing VM could supply get fixed values: no vid, size 0, power state
        // UNKNOWN, no savepoint count and no last savepoint timestamp.
        return new MappedItemDto().setVid(null).setName(jobObject.getTargetName()).setSizeKb(0L)
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setParentName(null == mappedTarget ? null : mappedTarget.getName())
                .setParentVid(null == mappedTarget ? null : InventoryTypeService.toVid(mappedTarget))
                .setNetworks(mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS))
                .setStorages(mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES))
                .setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(jobObject))
                .setSavepointCount(0)
                .setLastSavepointTimestamp(null);
    }

    /**
     * Sums the capacity and disks of the sources, and accounts the datastores the targets take.
     */
    private void processStorageInfo(SummaryContext context, JobInfoDto dto, Job job) {
        // Example: objects reporting 1048576 KB with 2 disks and 524288 KB with 1 disk give
        // sourcesSize 1572864 and diskCount 3.
        long totalSizeKb = 0;
        int diskCount = 0;
        for (JobObject jobObject : job.getObjects()) {
            GetMarkedComponentsInfoResponse response = jobObjectSummaryService.getMarkedComponentsInfo(jobObject);
            totalSizeKb += response.getCapacityInKb();
            diskCount += response.getDiskCount();
            // A target that is missing or is not a VirtualMachine counts as no target, so its
            // planned mappings are accounted instead.
            Object target = jobObject.getTargetVid() != null ? InventoryUtils.get(gr, jobObject.getTargetVid()) : null;
            accountUsedStorage(context, jobObject, target instanceof VirtualMachine ? (VirtualMachine) target : null);
        }
        dto.setSourcesSize(totalSizeKb).setDiskCount(diskCount);
    }

    private void accountUsedStorage(SummaryContext context, JobObject jobObject, @N VirtualMachine targetItem) {
        if (targetItem == null) {
            // planned: the datastores mapped for the disks that are not skipped
            for (ComponentMapping cm : jobObject.getComponentMappings()) {
                if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && !cm.isSkipped()) {
                    // A datastore mapped for several disks is passed once per disk; how repeats
                    // are counted is left to SummaryContext.
                    context.accountStorage(cm.getTargetCurrentVid());
                }
            }
        } else {
            // An existing target reports the datastores its disks actually sit on; disks with no
            // datastore are left out.
            for (VirtualDisk vd : targetItem.getVirtualDisks()) {
                if (vd.getDatastore() != null) {
                    context.accountStorage(InventoryTypeService.toVid(vd.getDatastore()));
                }
            }
        }
    }
}
