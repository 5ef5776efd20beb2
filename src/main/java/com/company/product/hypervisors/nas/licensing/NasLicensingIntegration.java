/*
 * Connects NAS file shares to the shared licensing flow, counting licence use by total NAS size.
 * getJobObjectSourceInfo walks a job's source and target object pairs and keeps only file-share
 * sources whose target has a positive full size in its latest savepoint. It records each one as a
 * licensed unit, with that size keyed by the job id. checkLimitedItemUsage and addJobState both
 * start from that result. The first works out a limit state and returns the NAS usage in its
 * response; the second passes the usage to licensedUnitsManagementService.
 */
package com.company.product.hypervisors.nas.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.dao.JobDao;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegrationException;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.savepoint.core.SavepointService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NasLicensingIntegration extends AbstractSharedLicensingIntegration {
    @Autowired
    private SavepointService savepointService;

    @Override
    public CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest request) throws LicensingIntegrationException {
        // Any Throwable from the source lookup or the limit checks is wrapped in
        // LicensingIntegrationException.
        try {
            Job job = request.getJob();
            JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
            Collection<UsedNasInfo> jobFileShareSources = jobSources.getSourceNas();
            List<LicensedUnitIdentifier> jobNasSources = jobSources.getSourceItems();
            // Workload licences use the inherited workload check. Otherwise the NAS check uses the
            // total that licensedUnitsManagementService reports from getUsedNasCountTotal.
            LicensingJobStatus.LIMIT_STATE limitState = request.isWorkloadLicense() ?
                    determineWorkloadLimitViolationState(request) :
                    determineNasLimitViolationState(request, jobNasSources, licensedUnitsManagementService.getUsedNasCountTotal());
            // Only the NAS usage collection, the passed-through socket state and the limit state
            // are filled; the seven other lists are empty.
            return new CheckLimitedItemUsageResponse(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), jobFileShareSources, request.getSocketState(), limitState);
        } catch (Throwable t) {
            throw new LicensingIntegrationException(t);
        }
    }

    @Override
    public JobObjectSourceInfoResponse getJobObjectSourceInfo(Job outerJob) throws Exception {
        List<LicensedUnitIdentifier> fsListByJob = new ArrayList<>();
        List<UsedNasInfo> usedNasInfo = new ArrayList<>();
        // All inventory and savepoint lookups run inside one gr.read block. The reattached job
        // supplies the id used as the map key, while the DAO query uses the job as passed in.
        gr.read(() -> {
            Job job = gr.reattach(outerJob);
            List<JobDao.SourceAndTargetVid> sourceVidList = jobDao.getSourceAndTargetObjectVidsFromJobObjects(outerJob);
            for (JobDao.SourceAndTargetVid vids : sourceVidList) {
                String sourceVid = vids.getSourceVid();
                String targetVid = vids.getTargetVid();
                // The target vid is needed to look up the savepoint size, so a pair missing either
                // side is skipped.
                if (sourceVid == null || targetVid == null) {
                    continue;
                }
                boolean isFileShare = InventoryTypeService.isFileShare(sourceVid);
                if (!isFileShare) {
                    continue;
                }
                NasFileShare sourceFileShare = InventoryUtils.get(gr, sourceVid);
                if (sourceFileShare == null) {
                    continue;
                }
                Long lastSavepointFullSize = savepointService.getFullSizeFromLatestSavepoint(targetVid);
                // A share with no savepoint size, or a size of zero or less, adds nothing. So a
                // share whose target has no sized savepoint is not counted against the licence.
                if (lastSavepointFullSize == null || lastSavepointFullSize <= 0L) {
                    continue;
                }
                // The loop leaves licensedUnitIdentifier at the last element the collection
                // yields; if the collection is empty, it stays null and null is recorded.
                Iterator<LicensedUnitIdentifier> iterator = sourceFileShare.getLicensedUnitIdentifiers().iterator();
                LicensedUnitIdentifier licensedUnitIdentifier = null;
                while (iterator.hasNext()) {
                    licensedUnitIdentifier = iterator.next();
                }
                // Each share gets its own one-entry map, for example {42 → 5368709120} for job 42
                // whose latest savepoint full size is 5368709120.
                Map<Long, Long> jobIdUsedSizeMap = new HashMap<>();
                jobIdUsedSizeMap.put(job.getId(), lastSavepointFullSize);

                // The entry is stamped with the current time.
                usedNasInfo.add(new UsedNasInfo(licensedUnitIdentifier, jobIdUsedSizeMap, new DateTime()));
                fsListByJob.add(licensedUnitIdentifier);
            }
        });
        // The middle list of the response is always empty here, so callers read NAS data from the
        // first and third arguments.
        return new JobObjectSourceInfoResponse(fsListByJob, Collections.emptyList(), usedNasInfo);
    }


    @Override
    public void addJobState(Job job) throws Exception {
        JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
        Collection<UsedNasInfo> jobNasSources = jobSources.getSourceNas();
        // Only the NAS usage slot of the request is filled; the hypervisor type comes from the
        // job.
        AddJobStateRequest request = new AddJobStateRequest(job.getId(),
                Collections.emptyList(), jobNasSources, Collections.emptyList(),
                job.getHvType());
        licensedUnitsManagementService.addJobState(request);
    }

    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        LicensingConstants.PROPERTY property;
        // Two generic property classes map to their NAS-specific properties; any other class
        // throws FeatureNotSupportedException.
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_NAS;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NAS;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }
        return property;
    }

    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        return AllocationInfo.UNIT_TYPE.TOTAL_NAS_SIZE;
    }

    private LicensingJobStatus.LIMIT_STATE determineNasLimitViolationState(CheckLimitedItemUsageRequest request,
                                                        List<LicensedUnitIdentifier> jobNasSources, Long usedBytes) {
        Long maxFileSize = request.getNasSizeLimit();
        // When usedBytes is zero or less, the && short-circuits: isJobInNasLimits is not called
        // and isJobLimits is false.
        boolean isJobLimits = usedBytes > 0 && licensedUnitsManagementService.isJobInNasLimits(maxFileSize,
                request.getJob(), jobNasSources, usedBytes);
        Integer maxCount = LicensingUtils.convertNasToWorkloads(usedBytes, true);
        // A converted count of 0 is passed on as null rather than as zero.
        return determineVmLimitViolationState(request, AllocationInfo.UNIT_TYPE.TOTAL_NAS_SIZE,
                maxCount == 0 ? null : maxCount, isJobLimits);
    }
}
