/*
 * Decides whether an S3-compatible region may be removed by collecting what depends on it. canRun
 * gathers blocking jobs that depend on the region's inventory id and backup repositories built on
 * any of the region's buckets, and allows removal only when neither kind exists.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleBucketService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoveS3CompatibleRegionOperation {

    @Autowired
    private JobService jobService;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    private S3CompatibleBucketService s3CompatibleBucketService;

    /**
     * Returns the dependents as a check response whose checked item is the region's discovery
     * item; any failure, including from the lookups, is rethrown wrapped in
     * HypervisorDiscoveryServiceException.
     */
    public OperationCheckResponse canRun(S3CompatibleRegion region) throws HypervisorDiscoveryServiceException {
        try {
            GetDependentJobsResponse response = jobService
                    .getDependentJobs(GetDependentJobsRequest.create(InventoryTypeService.toVid(region), Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();
            List<S3CompatibleBucket> buckets = s3CompatibleBucketService.getByRegion(region);
            List<BackupRepository> backupRepositories = backupRepositoryService.getByS3CompatibleBuckets(buckets);

            // Blocking jobs come first, then repositories; the list is sized for exactly both
            // groups.
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size() + backupRepositories.size());
            dependentItems.addAll(blockingJobs);
            dependentItems.addAll(backupRepositories);

            // Removal is allowed only when the combined list is empty; for example, one blocking
            // job and no repositories gives a list of one and a refusal.
            OperationCheckResponse operationCheckResponse = new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
            operationCheckResponse.setCheckedItem(region.getDiscoveryItem());
            return operationCheckResponse;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
