/*
 * Declares the inventory queries: collecting a view's tree, fetching nodes by vid, resolving item
 * paths, listing children, searching, listing virtual machines, detecting a source account and
 * listing discovery items. Most return a ListResponse, and every call can fail with the checked
 * InventoryManagementException.
 */
package com.company.product.api.services.inventory;

import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.DiscoveryItemSearchRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.ui.api.filter.ListResponse;

import java.util.Map;

/**
 * Remoting API of the InventoryManagement action; InventoryFacade implements it.
 */
public interface InventoryManagement {

    ListResponse<InventoryNode> collect(CollectInventoryRequest request) throws InventoryManagementException;

    /**
     * Takes the vids as varargs, so callers may pass none, one or an array; the boolean picks
     * whether extended info is filled in.
     */
    ListResponse<InventoryNode> getNodes(boolean fillInExtendedInfo, String... vidList) throws InventoryManagementException;

    ListResponse<NamePathDto> getPaths(CollectInventoryPathRequest request) throws InventoryManagementException;

    ListResponse<InventoryNode> list(ListInventoryRequest request) throws InventoryManagementException;

    /**
     * Returns a raw Map, so the signature fixes neither its key nor its value types.
     */
    Map listVirtualMachines(String... vidList) throws InventoryManagementException;

    ListResponse<InventoryNode> search(SearchInventoryRequest request) throws InventoryManagementException;

    String detectSourceAccount(String nodeType, String uuid) throws InventoryManagementException;

    ListResponse<InventoryDiscoveryItemDto> getDiscoveryItems(DiscoveryItemSearchRequest request) throws InventoryManagementException;
}
