/*
 * Hooks physical machines into the job summary service. collect handles only some job types: for
 * each job object it adds up the capacity and disk count of its marked components and records its
 * target storages in the shared SummaryContext. getSummaryInfo decodes a resource vid and builds a
 * summary only for a job object inside a job container. If the object has no target yet, it adds a
 * placeholder target built from its mappings. collect and getSummaryInfo wrap every Throwable in
 * JobSummaryServiceException. The class also describes physical sources in savepoint lists and
 * answers transporter questions for the base class.
 */
package com.company.product.hypervisors.physical.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class PhysicalJobSummaryIntegration extends AbstractJobSummaryIntegration {

    /**
     * Used only to look up the transporter installed on a physical source machine.
     */
    @Autowired
    protected PhysicalTransporterHostService physicalTransporterHostService;

    /**
     * The read-only transaction is not marked for rollback by any exception, because noRollbackFor
     * covers Throwable.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException {
        try {
            switch (job.getType()) {
                case REPLICATION:
                case RECOVERY_VMS:
                case FLASH_BOOT:
                case FILE_LEVEL:
                    processStorageInfo(context, dto, job);
                    break;
                // A tape recovery counts only when it restores a tape backup to a VM; otherwise
                // the dto is left unchanged and no error is raised.
                case RECOVERY_VMS_FROM_TAPE:
                    if (job.isRecoveryTapeBackupToVm()) {
                        processStorageInfo(context, dto, job);
                    }
                    break;
                // Any other type, backup included, is rejected here and then wrapped by the catch
                // below.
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
            // The vid is split into a type string and a numeric id; only the type string decides
            // what is supported.
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);

            // getByValue gives null for a type string it does not know, so that case needs the
            // separate check below.
            ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());
            Object dto;
            if (resourceNonHvType == null) {
                throw new FeatureNotSupportedException("resource type is not supported");
            }

            switch (resourceNonHvType) {
                case JOB_OBJECT:
                    // A null container, or one that is not a job, is refused even when the
                    // resource is a job object.
                    if (containerVid == null || !InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
                        throw new FeatureNotSupportedException("request type is not supported");
                    }

                    // getExisting looks up the job object using both parts of the decoded vid.
                    JobObject jo = InventoryUtils.getExisting(gr, vidInfo);
                    dto = createJobObjectSummary(jo, jeStepVid);
                    break;
                default:
                    throw new FeatureNotSupportedException("resource type is not supported");
            }
            return dto;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
        // Anything other than a PhysicalMachine, null included, fails, and the message names the
        // source's vid or the word null.
        if (!(sourceItem instanceof PhysicalMachine)) {
            throw new FeatureNotSupportedException("unsupported source: " + (sourceItem == null ? "null" : InventoryTypeService.toVid(sourceItem)));
        }
        // The savepoint-list entry carries the machine's vid, name, BIOS GUID and UUID.
        return new ListJobSavepointsResponse.JobObjectInfo(InventoryTypeService.toVid(sourceItem), sourceItem.getName(), ((PhysicalMachine) sourceItem).getBiosGuid(), ((PhysicalMachine) sourceItem).getUuid());
    }

    @Override
    protected boolean isJobUsesTransporters(Job job) {
        // Every job type except REPLICA_FAILOVER is treated as using transporters.
        return job.getType() != Job.TYPE.REPLICA_FAILOVER;
    }

    /**
     * Source and target transporters are both reported as fixed, so the base class asks
     * getFixedSourceTransporterId for the source side.
     */
    @Override
    protected boolean areSourceTransportersFixed(Job job) {
        return true;
    }

    @Override
    protected boolean areTargetTransportersFixed(Job job) {
        return true;
    }

    /**
     * Returns the transporter found on a physical source machine; targetStorageCurrentVid is not
     * used.
     */
    @Override
    protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid) {
        if (sourceItem instanceof PhysicalMachine) {
            try {
                return physicalTransporterHostService.getTransporterIdOnPhysicalMachine((PhysicalMachine) sourceItem);
            } catch (PhysicalTransporterHostServiceException e) {
                // On a host service failure the trace is printed and the method falls through to
                // null, as it does for a source that is not a physical machine.
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public GetMarkedComponentsInfoResponse collectComponentsInfo(String vid, String sourceVid, String targetVid, String savepointVid, Job.TYPE jobType, BackupObject.SOURCE_TYPE sourceType) {
        // A file-level job type or a file-level source type takes this path; all others use the
        // inherited behaviour.
        if (Job.TYPE.FILE_LEVEL.equals(jobType) || BackupObject.SOURCE_TYPE.FILE_LEVEL.equals(sourceType)) {
            List<String> skippedComponent = new ArrayList<>();
            BackupObject targetObject = InventoryUtils.get(gr, targetVid);
            // Stays 0 when the target is missing or has no savepoint; for example, a last
            // savepoint of 2048 KB full size gives 2048.
            long totalFolderSizeOnHost = 0;
            if (targetObject != null) {
               Savepoint lastSavepoint = targetObject.getLastSavepoint();
                if (lastSavepoint != null) {
                    totalFolderSizeOnHost = lastSavepoint.getFullSizeInKb();
                }
            }
            // No per-component data is gathered on this path, and the skipped list is always
            // empty.
            return new GetMarkedComponentsInfoResponse(0, totalFolderSizeOnHost, -1L, skippedComponent);
        }
        return super.collectComponentsInfo(vid, sourceVid, targetVid, savepointVid, jobType, sourceType);
    }

    private MappedItemDto createMappedItemDtoForNew(JobObject jobObject) {
        MappedItemDto targetDto = new MappedItemDto();

        // The mapped storages and networks come from the job object's component mappings and
        // become the placeholder's storages and networks.
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = jobObjectSummaryService.getMappedComponentType(jobObject.getComponentMappings());
        Set<String> mappedStorages = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES);
        Set<String> mappedNetworks = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS);

        Identifiable mappedTarget = null;
        // The target LU vid takes precedence over the target storage vid; if both are null, the
        // parent name and vid stay null.
        String targetVid = null != jobObject.getTargetLuVid() ? jobObject.getTargetLuVid() : jobObject.getTargetStorageVid();
        if (null != targetVid) {
            mappedTarget = InventoryUtils.get(gr, targetVid);
        }

        // The placeholder has no vid, zero size, unknown power state and zero savepoints, since
        // the target object does not exist yet.
        targetDto.setVid(null)
                .setName(jobObject.getTargetName())
                .setSizeKb(0L)
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setParentName(null == mappedTarget ? null : mappedTarget.getName())
                .setParentVid(null == mappedTarget ? null : InventoryTypeService.toVid(mappedTarget))
                .setNetworks(mappedNetworks)
                .setStorages(mappedStorages)
                .setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(jobObject))
                .setSavepointCount(0)
                .setLastSavepointTimestamp(null);

        return targetDto;
    }


    /**
     * Totals are summed across all job objects; for example, objects reporting 100 KB with 1 disk
     * and 300 KB with 2 disks give 400 KB and 3 disks.
     */
    private void processStorageInfo(SummaryContext context, JobInfoDto dto, Job job) {
        long sourcesSizeKb = 0L;
        int diskCount = 0;

        for (JobObject jobObject : job.getObjects()) {
            GetMarkedComponentsInfoResponse response = jobObjectSummaryService.getMarkedComponentsInfo(jobObject);
            sourcesSizeKb += response.getCapacityInKb();
            diskCount += response.getDiskCount();
            // Storage accounting runs once per job object, inside the same loop as the size
            // totals.
            accountUsedStorage(context, jobObject);
        }

        dto.setSourcesSize(sourcesSizeKb).setDiskCount(diskCount);
    }

    private JobObjectSummaryDto createJobObjectSummary(JobObject jobObject, String jeStepVid) {
        MappedItemDto targetDto = null;
        // A placeholder target is built only when the job object has no target vid; otherwise null
        // is passed and the shared service builds the summary.
        if (null == jobObject.getTargetVid()) {
            targetDto = createMappedItemDtoForNew(jobObject);
        }
        return jobObjectSummaryService.createJobObjectSummary(jobObject, targetDto, jeStepVid);
    }

    private void accountUsedStorage(SummaryContext context, JobObject jobObject) {
        for (ComponentMapping cm : jobObject.getComponentMappings()) {
            // Only mappings whose source is a virtual disk and that are not skipped record their
            // target's current storage.
            if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && !cm.isSkipped()) {
                context.accountStorage(cm.getTargetCurrentVid());
            }
        }
        // The job object's own target storage is recorded as well, even when it has no mappings.
        context.accountStorage(jobObject.getTargetStorageCurrentVid());
    }
}
