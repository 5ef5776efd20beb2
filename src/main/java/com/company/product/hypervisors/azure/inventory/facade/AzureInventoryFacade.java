/*
 * Serves two read-only remote lookups that fill Azure selection lists. One turns every accessible
 * Azure discovery item into a storage-account entry keyed by the item id. The other lists the blob
 * containers of one discovery item as name and id pairs. Both run in a read-only transaction,
 * require the view-Azure permission and wrap every failure in AzureInventoryManagementException.
 */
package com.company.product.hypervisors.azure.inventory.facade;

import com.company.product.api.hypervisors.azure.inventory.AzureInventoryManagement;
import com.company.product.api.hypervisors.azure.inventory.AzureInventoryManagementException;
import com.company.product.api.model.SelectListItem;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.services.AzureBlobContainerService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.ui.api.filter.ListRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Facade for functional domain of service Inventory viewed by AZURE.
 */
@Service
@RemotingApiAction(AzureInventoryManagement.class)
public class AzureInventoryFacade implements AzureInventoryManagement {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private AzureBlobContainerService azureBlobContainerService;


    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_AZURE_ENTITY")
    @Transactional(readOnly = true)
    public List<SelectListItem> getAzureAccounts(ListRequest request) throws AzureInventoryManagementException {
        try {
            List<AzureDiscoveryItem> list = gr.getAll(AzureDiscoveryItem.class);
            // Sized for all items, though inaccessible ones are dropped below, so the result can
            // be shorter than this capacity.
            List<SelectListItem> result = new ArrayList<>(list.size());
            for (AzureDiscoveryItem di : list) {
                // Only accessible items are offered; for example, two stored items with one
                // inaccessible give a single entry.
                if (di.isAccessible()) {
                    // The visible label is the storage account, and the value is the numeric id
                    // rendered as a string.
                    result.add(new SelectListItem(di.getStorageAccount(), di.getId().toString()));
                }
            }
            return result;
        } catch (Exception e) {
            // Any exception, checked or runtime, reaches the caller only as
            // AzureInventoryManagementException.
            throw new AzureInventoryManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_AZURE_ENTITY")
    @Transactional(readOnly = true)
    public List<SelectListItem> getAzureBlobContainers(Long discoveryItemId) throws AzureInventoryManagementException {
        try {
            AzureDiscoveryItem di = gr.get(AzureDiscoveryItem.class, discoveryItemId);
            // Containers are looked up by the loaded discovery item entity, not by the raw id.
            List<AzureBlobContainer> list = azureBlobContainerService.getByDiscoveryItem(di);
            List<SelectListItem> result = new ArrayList<>(list.size());
            for (AzureBlobContainer azureBlobContainer : list) {
                // Each entry shows the container name and carries its id as a string; a discovery
                // item with no containers gives an empty list.
                result.add(new SelectListItem(azureBlobContainer.getName(), azureBlobContainer.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            throw new AzureInventoryManagementException(e);
        }
    }

}
