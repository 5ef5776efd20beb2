/*
 * Declares two Azure lookups for selection lists: accounts filtered by a ListRequest, and blob
 * containers keyed by a discovery item id.
 */
package com.company.product.api.hypervisors.azure.inventory;

import com.company.product.api.model.SelectListItem;
import com.company.product.ui.api.filter.ListRequest;

import java.util.List;

/**
 * Remoting API of the AzureInventoryManagement action; AzureInventoryFacade implements it.
 */
public interface AzureInventoryManagement {

    List<SelectListItem> getAzureAccounts(ListRequest request) throws AzureInventoryManagementException;

    List<SelectListItem> getAzureBlobContainers(Long discoveryItemId) throws AzureInventoryManagementException;
}
