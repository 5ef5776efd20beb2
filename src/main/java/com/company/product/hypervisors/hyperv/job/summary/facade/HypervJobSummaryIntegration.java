/*
 * Fills Hyper-V job summaries for the shared summary handling it extends. collect adds the source
 * size, disk count and used storages of recovery, flash boot, replication and tape-to-VM recovery
 * jobs. getSummaryInfo answers for one job object inside a job, or for one Hyper-V path storage.
 * Other overrides name the VM behind a savepoint, count a job's source VMs, and pick the
 * transporter that reads a VM or writes to a host, using the transporter host service on the
 * Hyper-V host. collect and getSummaryInfo wrap every failure, including unsupported requests, in
 * JobSummaryServiceException, while failed transporter lookups are only reported to the alerter
 * and yield null.
 */
package com.company.product.hypervisors.hyperv.job.summary.facade;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.job.summary.facade.dto.StorageSummaryDto;
import com.company.product.services.backup.core.BackupService;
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

/**
 * The summary of Hyper-V jobs: sizes and storages of what they make, the job objects, and which
 * transporters they use.
 */
@Component("hypervJobSummaryIntegration")
public class HypervJobSummaryIntegration extends AbstractJobSummaryIntegration {

    /**
     * Receives the errors of the transporter lookups below, which are reported instead of thrown.
     */
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    /**
     * Counts VM types when a job's sources are backups; only getSourceObjectCount uses it.
     */
    @Autowired
    private BackupService backupService;

    /**
     * Maps a Hyper-V host to the transporter on it, for both the source and the target transporter
     * lookups.
     */
    @Autowired
    private HypervTransporterHostService hypervTransporterHostService;

    /**
     * Read-only transaction; because noRollbackFor covers Throwable, a failure thrown out of it
     * does not make Spring roll the transaction back.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException {
        try {
            // Only these job types get storage figures. A tape recovery qualifies only when it
            // restores a tape backup to a VM, and otherwise leaves the dto untouched without
            // error.
            switch (job.getType()) {
                case RECOVERY_VMS:
                case FLASH_BOOT:
                case REPLICATION:
                    processStorageInfo(context, dto, job);
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    if (job.isRecoveryTapeBackupToVm()) {
                        processStorageInfo(context, dto, job);
                    }
                    break;
                default:
                    // Any other type ends in FeatureNotSupportedException, which the catch below
                    // turns into JobSummaryServiceException like every other failure.
                    throw new FeatureNotSupportedException("the job type is not supported");
            }
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Object getSummaryInfo(String containerVid, String resourceVid, String jeStepVid) throws JobSummaryServiceException {
        try {
            // fromVid splits the vid into its type string and numeric id, and the type string
            // decides which summary is built.
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
            // A type known to the general resource constants is not a Hyper-V item. Of those, only
            // a job object asked for inside a job container is answered, and every other one is
            // rejected.
            ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());
            if (resourceNonHvType != null) {
                if (resourceNonHvType == ResourceConstants.TYPE.JOB_OBJECT && containerVid != null
                        && InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
                    // getExisting looks the job object up by the type and id just parsed, and the
                    // cast relies on the JOB_OBJECT type giving a JobObject.
                    JobObject jo = (JobObject) InventoryUtils.getExisting(gr, vidInfo);
                    return createJobObjectSummary(jo, jeStepVid);
                }
                throw new FeatureNotSupportedException("request type is not supported");
            }
            // valueOf matches the enum constant name, not a value string, and throws
            // IllegalArgumentException for a name it does not know; that too reaches the caller as
            // JobSummaryServiceException.
            switch (HypervConstants.TYPE.valueOf(vidInfo.getOne())) {
                case HYPERV_PATH:
                    // A Hyper-V path is summarized as a storage: its free space, its capacity and
                    // its parent's name.
                    return createStorageSummary(resourceVid);
                default:
                    throw new FeatureNotSupportedException("resource type is not supported");
            }
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
        // Only a VM can be described; its uuid fills both of the last two arguments. A null source
        // is named as null in the message, so toVid is never called with null.
        if (sourceItem instanceof VirtualMachine) {
            VirtualMachine vm = (VirtualMachine) sourceItem;
            return new ListJobSavepointsResponse.JobObjectInfo(InventoryTypeService.toVid(vm), vm.getName(), vm.getUuid(), vm.getUuid());
        }
        throw new FeatureNotSupportedException("unsupported source: " + (null == sourceItem ? "null" : InventoryTypeService.toVid(sourceItem)));
    }

    @Override
    protected boolean isJobUsesTransporters(Job job) {
        return job.getType() != Job.TYPE.REPLICA_FAILOVER;
    }

    /**
     * A Hyper-V VM is read through the transporter on its host.
     */
    @Override
    protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid) {
        // A VM with no host, or any other source type, yields null without a lookup.
        if (sourceItem instanceof VirtualMachine && ((VirtualMachine) sourceItem).getHost() != null) {
            try {
                return hypervTransporterHostService.getTransporterIdOnHypervHost(((VirtualMachine) sourceItem).getHost());
            } catch (Exception e) {
                // After the failure is reported the method falls through to null, so the caller
                // gets the same result as for a VM without a host.
                alerter.error(e);
            }
        }
        return null;
    }

    /**
     * A Hyper-V host is written through the transporter on it.
     */
    @Override
    protected Long getFixedTargetTransporterId(Identifiable targetLu) {
        // Only a Hyper-V host target is resolved; any other target, and a failed lookup once it is
        // reported, give null.
        if (targetLu instanceof HypervHost) {
            try {
                return hypervTransporterHostService.getTransporterIdOnHypervHost((HypervHost) targetLu);
            } catch (Exception e) {
                alerter.error(e);
            }
        }
        return null;
    }

    /**
     * The number of VMs among the job's sources, or of the VM backups when the job works from
     * backups.
     */
    @Override
    public SourceObjectCountDto getSourceObjectCount(Job job) {
        int vmCount = 0;
        int vmTemplateCount = 0;
        // The source vids are copied into a list so the first one can be read by index.
        List<String> vidList = new ArrayList<>(jobService.getSourceVids(job));
        // An empty job gives 0 VMs and 0 templates.
        if (!vidList.isEmpty()) {
            // The type of the first vid alone picks the path. When it is a backup, the whole list
            // goes to the backup service, which supplies both counts; otherwise each VM vid is
            // counted and the template count stays 0. For example, sources of two VMs and one host
            // give 2 and 0.
            if (InventoryTypeService.isBackup(vidList.get(0))) {
                com.company.product.services.backup.core.call.CountVmTypesResponse response = backupService.countVmTypes(vidList);
                vmCount = response.getVmCount();
                vmTemplateCount = response.getVmTemplateCount();
            } else {
                for (String vid : vidList) {
                    if (InventoryTypeService.isVm(vid)) {
                        vmCount++;
                    }
                }
            }
        }
        return new SourceObjectCountDto(vmCount, vmTemplateCount);
    }

    private Object createStorageSummary(String vid) {
        StorageSummaryDto dto = new StorageSummaryDto();
        // The vid must name an existing storage that is also Hierarchical, as both casts require.
        // Its parent's name becomes the location when the parent is Identifiable; otherwise the
        // location is null.
        Storage storage = (Storage) InventoryUtils.getExisting(gr, vid);
        Hierarchical parent = ((Hierarchical) storage).getParent();
        dto.setFree(storage.getFreeSpace())
                .setSize(storage.getCapacity())
                .setLocation(parent instanceof Identifiable ? ((Identifiable) parent).getName() : null);
        return dto;
    }

    private JobObjectSummaryDto createJobObjectSummary(JobObject jobObject, String jeStepVid) {
        MappedItemDto targetDto = null;
        // Only a job object without a target vid gets a built target description; with a target,
        // null is passed in its place.
        if (null == jobObject.getTargetVid()) {
            targetDto = createMappedItemDtoForNew(jobObject);
        }
        return jobObjectSummaryService.createJobObjectSummary(jobObject, targetDto, jeStepVid);
    }

    /**
     * What a job object that has no target yet will make: its name, where it goes, and the
     * networks and storages it is mapped to.
     */
    private MappedItemDto createMappedItemDtoForNew(JobObject jobObject) {
        MappedItemDto targetDto = new MappedItemDto();
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = jobObjectSummaryService.getMappedComponentType(jobObject.getComponentMappings());
        // The target LU vid wins over the target storage vid; with neither, the parent name and
        // parent vid stay null.
        String targetVid = null != jobObject.getTargetLuVid() ? jobObject.getTargetLuVid() : jobObject.getTargetStorageVid();
        Identifiable mappedTarget = null != targetVid ? (Identifiable) InventoryUtils.get(gr, targetVid) : null;
        // Nothing exists yet, so the vid is null, the size 0, the power state UNKNOWN, no
        // savepoints are counted and there is no last savepoint. A component type absent from the
        // mapping map leaves its set null.
        targetDto.setVid(null).setName(jobObject.getTargetName()).setSizeKb(0L).setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setParentName(null == mappedTarget ? null : mappedTarget.getName())
                .setParentVid(null == mappedTarget ? null : InventoryTypeService.toVid(mappedTarget))
                .setNetworks(mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS))
                .setStorages(mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES))
                .setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(jobObject))
                .setSavepointCount(0)
                .setLastSavepointTimestamp(null);
        return targetDto;
    }

    /**
     * Sums the size and count of the marked disks and accounts the storages their targets use.
     */
    private void processStorageInfo(SummaryContext context, JobInfoDto dto, Job job) {
        long totalSizeKb = 0;
        int diskCount = 0;
        // Sums over all job objects. For instance, objects reporting 100 KB on 1 disk and 250 KB
        // on 2 disks give a sources size of 350 KB and a disk count of 3.
        for (JobObject jobObject : job.getObjects()) {
            GetMarkedComponentsInfoResponse response = jobObjectSummaryService.getMarkedComponentsInfo(jobObject);
            totalSizeKb += response.getCapacityInKb();
            diskCount += response.getDiskCount();
            for (ComponentMapping cm : jobObject.getComponentMappings()) {
                // Only virtual disk mappings that are not skipped count toward storage. Each one
                // is passed on its own, so a storage shared by several disks is passed once per
                // disk.
                if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && !cm.isSkipped()) {
                    context.accountStorage(cm.getTargetCurrentVid());
                }
            }
        }
        dto.setSourcesSize(totalSizeKb).setDiskCount(diskCount);
    }
}
