/*
 * Supplies the Proxmox-specific parts of job summaries. collect fills a JobInfoDto with total
 * source size, disk count and the storages used, for recovery, flash boot, replication and
 * tape-to-VM recovery jobs. getSummaryInfo reads the type prefix of a resource vid and builds
 * either a job object summary or a storage summary. The transporter hooks tie both ends of a job
 * to the transporter on a Proxmox host. getSourceObjectCount counts VMs and templates from
 * inventory or from backups. Every failure inside collect or getSummaryInfo, including unsupported
 * types, is rethrown wrapped in JobSummaryServiceException.
 */
package com.company.product.hypervisors.proxmox.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.CountVmTypesResponse;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.job.summary.facade.dto.StorageSummaryDto;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostServiceException;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Storage;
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
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ProxmoxJobSummaryIntegration extends AbstractJobSummaryIntegration {

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;
    @Autowired
    private ProxmoxTransporterHostService proxmoxTransporterHostService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private BackupService backupService;

    
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException {
        try {
            switch (job.getType()) {
                // These three job types and tape-to-VM recovery share one path. Every other type
                // throws FeatureNotSupportedException, which the catch below wraps.
                case RECOVERY_VMS:
                case FLASH_BOOT:
                case REPLICATION:
                    processStorageInfo(context, dto, job);
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    // A tape recovery that does not restore to a VM falls through with the dto
                    // untouched and no exception.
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

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
        try {
            // The vid is split into a type string and an id. The type is first matched against
            // generic resource types, and only if none matches is it read as a Proxmox type.
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
            ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());
            Object dto;
            if (resourceNonHvType != null) {
                switch (resourceNonHvType) {
                    case JOB_OBJECT:
                        // Job object summaries are built only inside a job container; a null
                        // container or any other container type is rejected.
                        if (containerVid != null && InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
                            JobObject jo = (JobObject) InventoryUtils.getExisting(gr, vidInfo);
                            dto = createJobObjectSummary(jo, jeStepVid);
                        } else {
                            throw new FeatureNotSupportedException("request type is not supported");
                        }
                        break;
                    default:
                        throw new FeatureNotSupportedException("resource type is not supported");
                }
            } else {
                // valueOf throws IllegalArgumentException for a name outside
                // ProxmoxConstants.TYPE, so an unknown prefix also ends up wrapped in
                // JobSummaryServiceException.
                ProxmoxConstants.TYPE resourceType = ProxmoxConstants.TYPE.valueOf(vidInfo.getOne());
                switch (resourceType) {
                    case PROXMOX_STORAGE:
                        dto = createStorageSummary(resourceVid);
                        break;
                    default:
                        throw new FeatureNotSupportedException("resource type is not supported");
                }
            }
            return dto;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
        // Only VMs are accepted. A null item still gets a readable message, because toVid is
        // called only for non-null items.
        if (!(sourceItem instanceof VirtualMachine)) {
            throw new FeatureNotSupportedException("unsupported source: " + (null == sourceItem ? "null" : InventoryTypeService.toVid(sourceItem)));
        }
        // The VM's UUID is passed for both of the last two constructor arguments.
        return new ListJobSavepointsResponse.JobObjectInfo(InventoryTypeService.toVid(sourceItem), sourceItem.getName(),
                ((VirtualMachine)sourceItem).getUuid(),
                ((VirtualMachine)sourceItem).getUuid());
    }

    private Object createStorageSummary(String vid) {
        StorageSummaryDto dto = new StorageSummaryDto();
        // The casts require the storage to be Hierarchical with an Identifiable parent, or
        // ClassCastException follows. The parent's name becomes the location.
        Storage storage = (Storage) InventoryUtils.getExisting(gr, vid);
        Hierarchical parent = ((Hierarchical) storage).getParent();
        dto.setFree(storage.getFreeSpace())
                .setSize(storage.getCapacity())
                .setLocation(((Identifiable) parent).getName());
        return dto;
    }

    @Override
    protected boolean isJobUsesTransporters(Job job) {
        // Every job type except REPLICA_FAILOVER uses transporters.
        return job.getType() != Job.TYPE.REPLICA_FAILOVER;
    }

    /**
     * Both ends are reported as fixed for every job; the fixed ids come from
     * getFixedSourceTransporterId and getFixedTargetTransporterId.
     */
    @Override
    protected boolean areSourceTransportersFixed(Job job) {
        return true;
    }

    @Override
    protected boolean areTargetTransportersFixed(Job job) {
        return true;
    }

    @Override
    protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid) {
        // The source transporter is the one on the VM's own Proxmox host. Non-VM sources give
        // null.
        if (sourceItem instanceof VirtualMachine) {
            try {
                return proxmoxTransporterHostService.getTransporterIdOnProxmoxHost(
                        ((VirtualMachine) sourceItem).getHost());
            } catch (ProxmoxTransporterHostServiceException e) {
                // A failed lookup is reported through the alerter and returns null, the same
                // result as an unsupported source, so no exception reaches the caller.
                alerter.error(e);
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    protected Long getFixedTargetTransporterId(Identifiable targetLu) {
        // Only a ProxmoxHost target resolves to a transporter; any other target, or a failed
        // lookup, gives null.
        if (targetLu instanceof ProxmoxHost) {
            try {
                return proxmoxTransporterHostService.getTransporterIdOnProxmoxHost((ProxmoxHost) targetLu);
            } catch (ProxmoxTransporterHostServiceException e) {
                alerter.error(e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Sets networks, storages and savepoint timestamp for a new vm.
     *
     * @param jobObject job object
     * @return mapped item
     */
    private MappedItemDto createMappedItemDtoForNew(JobObject jobObject) {
        MappedItemDto targetDto = new MappedItemDto();
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = jobObjectSummaryService.getMappedComponentType(jobObject.getComponentMappings());
        Set<String> mappedStorages = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES);
        Set<String> mappedNetworks = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS);
        Identifiable mappedTarget = null;
        // The target LU vid wins over the target storage vid. When both are null, the parent name
        // and vid are left null.
        String targetVid = null != jobObject.getTargetLuVid() ? jobObject.getTargetLuVid() : jobObject.getTargetStorageVid();
        if (null != targetVid) {
            mappedTarget = (Identifiable) InventoryUtils.get(gr, targetVid);
        }

        // The VM does not exist yet, so it gets placeholders: no vid, size 0, UNKNOWN power state
        // and no savepoints. Only the target savepoint timestamp is real.
        targetDto.setVid(null).setName(jobObject.getTargetName()).setSizeKb(0L).setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setParentName(null == mappedTarget ? null : mappedTarget.getName())
                .setParentVid(null == mappedTarget ? null : InventoryTypeService.toVid(mappedTarget))
                .setNetworks(mappedNetworks)
                .setStorages(mappedStorages)
                .setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(jobObject))
                .setSavepointCount(0)
                .setLastSavepointTimestamp(null);
        return targetDto;
    }

    private JobObjectSummaryDto createJobObjectSummary(JobObject jobObject, String jeStepVid) {
        MappedItemDto targetDto = null;
        // A synthetic target dto is built only when no target VM exists; otherwise null is passed
        // and the shared service describes the existing target.
        if (null == jobObject.getTargetVid()) {
            targetDto = createMappedItemDtoForNew(jobObject);
        }

        return jobObjectSummaryService.createJobObjectSummary(jobObject, targetDto, jeStepVid);
    }

    private void processStorageInfo(SummaryContext context, JobInfoDto dto, Job job) {
        long totalSizeKb = 0;
        int diskCount = 0;
        // Sizes and disk counts add up over all objects. For example, objects reporting 1048576 KB
        // with 2 disks and 524288 KB with 1 disk give sourcesSize 1572864 and diskCount 3.
        for (JobObject jobObject: job.getObjects()) {
            GetMarkedComponentsInfoResponse response = jobObjectSummaryService.getMarkedComponentsInfo(jobObject);
            totalSizeKb += response.getCapacityInKb();
            diskCount += response.getDiskCount();
            // The target vid must name a VM if present. A null result is handled by
            // accountUsedStorage, which falls back to the component mappings.
            VirtualMachine targetItem = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
            accountUsedStorage(context, jobObject, targetItem);
        }
        dto.setSourcesSize(totalSizeKb).setDiskCount(diskCount);
    }

    private void accountUsedStorage(SummaryContext context, JobObject jobObject, @N VirtualMachine targetItem) {
        if (targetItem == null) {
            // Without a target VM, the storages come from the mappings. Each non-skipped
            // virtual-disk mapping contributes its target storage vid, and network or skipped
            // mappings are ignored.
            for (ComponentMapping cm: jobObject.getComponentMappings()) {
                if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && !cm.isSkipped()) {
                    context.accountStorage(cm.getTargetCurrentVid());
                }
            }
        } else {
            // With an existing target VM, the storage of each of its disks is counted instead.
            for (VirtualDisk vd: targetItem.getVirtualDisks()) {
                context.accountStorage(InventoryTypeService.toVid(vd.getStorage()));
            }
        }
    }

    @Override
    public SourceObjectCountDto getSourceObjectCount(Job job) {
        int vmCount = 0;
        int vmTemplateCount = 0;
        // An empty source list returns 0 VMs and 0 templates without calling either service.
        List<String> vidList = new ArrayList<>(jobService.getSourceVids(job));
        if (!vidList.isEmpty()) {
            // Only the first vid decides the lookup, so the whole list is treated as one kind. VM
            // vids are counted in inventory and anything else through the backup service.
            boolean listHasVms = InventoryTypeService.isVm(vidList.get(0));
            if (listHasVms) {
                CountVmTypesResponse response = virtualMachineService.countVmTypes(vidList);
                vmCount = response.getVmCount();
                vmTemplateCount = response.getVmTemplateCount();
            } else {
                // This is the backup service's own CountVmTypesResponse, a different class from
                // the discovery one imported above.
                com.company.product.services.backup.core.call.CountVmTypesResponse response = backupService.countVmTypes(vidList);
                vmCount = response.getVmCount();
                vmTemplateCount = response.getVmTemplateCount();
            }
        }

        return new SourceObjectCountDto(vmCount, vmTemplateCount);
    }
}
