/*
 * Supplies NAS-specific data to the job summary facade. getSummaryInfo resolves a resource vid,
 * accepts only job objects inside a job container, and builds their summary through the shared job
 * object summary service. It adds a placeholder target entry when the job object has no target vid
 * yet. The transporter hooks report that every NAS job uses fixed source and target transporters,
 * with the source transporter taken from the file share. Savepoint listings use the file share's
 * vid, name and UUID, component info uses the target backup object's last savepoint, and collect
 * supports no job type.
 */
package com.company.product.hypervisors.nas.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.savepoint.core.model.Savepoint;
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
public class NasJobSummaryIntegration extends AbstractJobSummaryIntegration {

    // == Members ==
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    private NasFileShareService nasFileShareService;

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException {
        // Every job type falls to the default branch, so this always throws. The
        // FeatureNotSupportedException is wrapped like any other failure.
        try {
            switch (job.getType()) {
                default: {
                    throw new FeatureNotSupportedException("the job type is not supported");
                }
            }
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
        try {
            // The vid is split into a type value and a numeric id, and the type value is mapped to
            // a non-hypervisor resource type. An unknown value maps to null and is rejected.
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
            ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());
            if (resourceNonHvType == null) {
                throw new FeatureNotSupportedException("resource type is not supported");
            }
            Object dto;
            switch (resourceNonHvType) {
                case JOB_OBJECT: {
                    // A job object summary needs a job container: a null container vid, or one of
                    // another resource type, is rejected.
                    if (containerVid == null || !InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
                        throw new FeatureNotSupportedException("request type is not supported");
                    }

                    JobObject jo = InventoryUtils.getExisting(gr, vidInfo);
                    dto = createJobObjectSummary(jo, jeStepVid);
                    break;
                }
                default: {
                    throw new FeatureNotSupportedException("resource type is not supported");
                }
            }
            return dto;
        } catch (Throwable t) {
            // Every failure, including the unsupported-type exceptions thrown above, reaches the
            // caller as a JobSummaryServiceException.
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
        // Only file shares can be listed. The entry carries the share's vid, its name, a null
        // third field and the share's UUID.
        if (!(sourceItem instanceof NasFileShare)) {
            throw new FeatureNotSupportedException("unsupported source");
        }
        return new ListJobSavepointsResponse.JobObjectInfo(
                InventoryTypeService.toVid(sourceItem),
                sourceItem.getName(),
                null,
                ((NasFileShare) sourceItem).getUuid()
        );
    }

    @Override
    protected boolean isJobUsesTransporters(Job job) {
        // NAS jobs are reported as using transporters for every job, and the two methods below
        // mark both sides as fixed, whatever the job.
        return true;
    }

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
        // The id comes from the share's own transporter, and the target storage vid is not used.
        // Items that are not file shares give null.
        if (sourceItem instanceof NasFileShare) {
            return nasFileShareService.getTransporter((NasFileShare) sourceItem).getId();
        }
        return null;
    }


    private JobObjectSummaryDto createJobObjectSummary(JobObject jobObject, String jeStepVid) {
        MappedItemDto targetDto = null;
        // Only a job object without a target vid gets a built placeholder target. Otherwise null
        // is passed to the summary service.
        if (null == jobObject.getTargetVid()) {
            targetDto = createMappedItemDtoForNew(jobObject);
        }
        return jobObjectSummaryService.createJobObjectSummary(jobObject, targetDto, jeStepVid);
    }

    /**
     * Describes a target that does not exist yet. It has no vid, zero size, unknown power state
     * and no savepoints, and takes its name and mapped storages from the job object.
     */
    private MappedItemDto createMappedItemDtoForNew(JobObject jobObject) {
        MappedItemDto targetDto = new MappedItemDto();
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = jobObjectSummaryService
                .getMappedComponentType(jobObject.getComponentMappings());
        Set<String> mappedStorages = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES);
        Identifiable mappedTarget = null;
        // The parent is the target logical unit when that vid is set, and otherwise the target
        // storage. If neither is set, or the lookup returns null, parent name and parent vid both
        // stay null.
        String targetVid = null != jobObject.getTargetLuVid() ? jobObject.getTargetLuVid() : jobObject.getTargetStorageVid();
        if (null != targetVid) {
            mappedTarget = InventoryUtils.get(gr, targetVid);
        }
        targetDto.setVid(null)
                .setName(jobObject.getTargetName())
                .setSizeKb(0L)
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setParentName(null == mappedTarget ? null : mappedTarget.getName())
                .setParentVid(null == mappedTarget ? null : InventoryTypeService.toVid(mappedTarget))
                .setStorages(mappedStorages)
                .setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(jobObject))
                .setSavepointCount(0)
                .setLastSavepointTimestamp(null);

        return targetDto;
    }


    @Override
    public GetMarkedComponentsInfoResponse collectComponentsInfo(String vid, String sourceVid, String targetVid, String savepointVid,
                                                                 Job.TYPE jobType, BackupObject.SOURCE_TYPE sourceType) {
        List<String> skippedComponent = new ArrayList<>();
        BackupObject targetObject = InventoryUtils.get(gr, targetVid);
        // -1 marks an unknown total size. It is replaced by the full size in KB of the target
        // backup object's last savepoint when both exist. For example, a last savepoint of 2048 KB
        // gives 2048, while a target with no savepoint keeps -1.
        long totalFolderSizeOnHost = -1L;
        if(targetObject != null) {
            Savepoint lastSavepoint = targetObject.getLastSavepoint();
            if (lastSavepoint != null) {
                totalFolderSizeOnHost = lastSavepoint.getFullSizeInKb();
            }
        }
        // No components are counted or skipped: the count is 0, the skipped list is empty and the
        // third size field is always -1. The vid, source vid, savepoint vid, job type and source
        // type are not read.
        return new GetMarkedComponentsInfoResponse(0, totalFolderSizeOnHost,-1L, skippedComponent);
    }

}
