/*
 * The Azure part of the shared AbstractRemoveOperation flow. canRun reports what blocks removing a
 * storage account, and removeDiscoveryItemContents deletes the account's stored blob containers.
 * Dependents come from two sources: blocking jobs, and backup repositories placed on the account's
 * containers. Both methods look up the containers through AzureBlobContainerService and wrap every
 * failure in HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.services.AzureBlobContainerService;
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
 * Removes an Azure storage account and its blob containers, when nothing depends on it.
 */
@Component("AzureRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<AzureDiscoveryItem> {

    @Autowired
    private AzureBlobContainerService azureBlobContainerService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * The item can go when no job and no backup repository on one of its containers depends on
     * it; the dependents are returned either way.
     */
    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // The item is identified to the job lookup by its vid, with all job filter types
            // included.
            List<Job> blockingJobs = jobService.getDependentJobs(
                    GetDependentJobsRequest.create(InventoryTypeService.toVid(di), Job.FILTER_TYPE.ALL)).getBlockingJobs();
            // The cast requires an AzureDiscoveryItem. Any other type throws ClassCastException,
            // which the catch wraps.
            List<AzureBlobContainer> containers = azureBlobContainerService.getByDiscoveryItem((AzureDiscoveryItem) di);
            List<BackupRepository> backupRepositories = backupRepositoryService.getByBlobContainers(containers);
            // The list is sized to hold exactly both kinds of dependents.
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size() + backupRepositories.size());
            dependentItems.addAll(blockingJobs);
            dependentItems.addAll(backupRepositories);
            // The third argument is true only when the list is empty. For example, 2 blocking jobs
            // and 1 backup repository give 3 dependents, so removal is refused and the caller
            // still gets all three.
            return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    protected void removeDiscoveryItemContents(AzureDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // All containers of the item are removed in one call.
            gr.remove(azureBlobContainerService.getByDiscoveryItem(di));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
