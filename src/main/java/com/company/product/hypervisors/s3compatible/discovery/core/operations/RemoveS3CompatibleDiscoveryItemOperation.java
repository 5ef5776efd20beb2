/*
 * Removes an S3 compatible discovery item by filling two hooks of AbstractRemoveOperation. canRun
 * gathers everything that blocks removal into one list of dependents. That list holds the blocking
 * jobs that reference the item's inventory vid and the backup repositories placed on any of its
 * buckets. removeDiscoveryItemContents deletes the item's buckets and then its regions through gr.
 * Both methods wrap every failure in HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleBucketService;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleRegionService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes an S3 compatible storage account with its regions and buckets, when nothing depends on
 * it.
 */
@Component("S3CompatibleRemoveDiscoveryItemOperation")
public class RemoveS3CompatibleDiscoveryItemOperation extends AbstractRemoveOperation<S3CompatibleDiscoveryItem> {

    /**
     * Looks up the buckets of an item, both to find dependent repositories and to delete them.
     */
    @Autowired
    private S3CompatibleBucketService s3CompatibleBucketService;

    @Autowired
    private S3CompatibleRegionService s3CompatibleRegionService;

    /**
     * Finds the backup repositories that sit on a list of buckets.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * The item can go when no job and no backup repository on one of its buckets depends on it;
     * the dependents are returned either way.
     */
    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Jobs are queried with filter ALL, but only the blocking ones count as dependents.
            List<Job> blockingJobs = jobService.getDependentJobs(
                    GetDependentJobsRequest.create(InventoryTypeService.toVid(di), Job.FILTER_TYPE.ALL)).getBlockingJobs();
            // The cast needs an S3CompatibleDiscoveryItem; any other DiscoveryItem throws
            // ClassCastException, which is wrapped below.
            List<S3CompatibleBucket> buckets = s3CompatibleBucketService.getByDiscoveryItem((S3CompatibleDiscoveryItem) di);
            List<BackupRepository> backupRepositories = backupRepositoryService.getByS3CompatibleBuckets(buckets);
            // Sized to hold both lists exactly; jobs come first, then repositories, in the
            // response.
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size() + backupRepositories.size());
            dependentItems.addAll(blockingJobs);
            dependentItems.addAll(backupRepositories);
            // The flag passed here is true exactly when there is no dependent, e.g. 0 jobs and 0
            // repositories gives true, and 1 job and 0 repositories gives false.
            OperationCheckResponse response = new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
            response.setCheckedItem(di);
            return response;
        } catch (Throwable t) {
            // Any failure, the bad cast included, leaves as the checked discovery exception.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * The buckets go before the regions that hold them.
     */
    @Override
    protected void removeDiscoveryItemContents(S3CompatibleDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Buckets are fetched by item and regions by item, each removed as one batch.
            gr.remove(s3CompatibleBucketService.getByDiscoveryItem(di));
            gr.remove(s3CompatibleRegionService.get(di));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
