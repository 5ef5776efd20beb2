/*
 * Decides whether a Backblaze discovery item may be removed, and deletes its buckets when it is.
 * canRun puts the item's blocking jobs and the backup repositories built on its buckets into one
 * dependency list, and the check passes only when that list is empty. removeDiscoveryItemContents
 * loads the same buckets and removes them through the inherited gr resolver; jobService is
 * likewise inherited. Each failure is wrapped in HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.backblaze.discovery.core.operations;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeBucketService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("BackblazeRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<BackblazeDiscoveryItem> {

    @Autowired
    private BackblazeBucketService backblazeBucketService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * An item can be removed if there are no dependencies - both jobs and backup repositories.
     *
     * @param di the Backblaze discovery item which is to be removed.
     * @return the OperationCheckResult containing the list of dependencies which prevent the removal of the item
     * @throws HypervisorDiscoveryServiceException
     */
    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        // Catching Throwable also wraps the ClassCastException thrown when di is not a
        // BackblazeDiscoveryItem.
        try {
            List<Job> blockingJobs = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL)).getBlockingJobs();
            // jobs must be first
            List<BackblazeBucket> buckets = backblazeBucketService.getByDiscoveryItem((BackblazeDiscoveryItem) di);
            // Repositories are found through the buckets, so a repository counts as a dependency
            // only if it uses one of this item's buckets.
            List<BackupRepository> backupRepositories = backupRepositoryService.getByBackblazeBuckets(buckets);
            // Sized to the exact total. Adding jobs before repositories keeps the order the
            // comment above requires.
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size() + backupRepositories.size());
            dependentItems.addAll(blockingJobs);
            dependentItems.addAll(backupRepositories);
            // The pass flag is computed from the merged list. For example, 0 jobs and 2
            // repositories give a list of size 2, so the check fails.
            OperationCheckResponse operationCheckResponse = new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
            operationCheckResponse.setCheckedItem(di);
            return operationCheckResponse;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    protected void removeDiscoveryItemContents(BackblazeDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Uses the same lookup as canRun: buckets whose discoveryItem attribute matches di,
            // ordered by name case-insensitively.
            List<BackblazeBucket> buckets = backblazeBucketService.getByDiscoveryItem(di);
            gr.remove(buckets);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
