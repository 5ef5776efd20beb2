/*
 * Defines the contract InventoryNodeService routes requests by. collect, search and getPaths go to
 * a collector by getSupportedViews, and list and the other type-based calls go by getListableTypes
 * and getListArtificialTypes matched on type name. getInventoryDetails goes to the collector
 * registered for the dto's hypervisor type. Collectors are found through the integration locator,
 * and when several match, the first in its order is used.
 */
package com.company.product.services.inventory.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;

import java.util.Collection;
import java.util.List;

/**
 * Builds the inventory trees of one hypervisor type (or, for HvType.NONE, of the program's own
 * items: jobs, groups, repositories, users, tape): the views it supports, the children of a node,
 * searches and the paths of items.
 */
public interface InventoryCollector {

    /**
     * The views that collect, search and getPaths can build.
     */
    Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews();

    /**
     * The types whose children list can give.
     */
    Collection<? extends HasTypeId> getListableTypes();

    /**
     * Types that list accepts though no item of them is stored, such as the roots of a view.
     */
    Collection<? extends HasTypeId> getListArtificialTypes();

    /**
     * The service calls this only on a collector whose getSupportedViews holds the request's view
     * type.
     */
    List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException;

    /**
     * Without a node type, the service passes the same request to every collector matching
     * includeTypes. A collector then receives includeTypes that may also name other collectors'
     * types.
     */
    List<InventoryNode> list(ListInventoryRequest request) throws InventoryCollectorException;

    List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException;

    /**
     * One path per requested vid, in request order.
     */
    NamePathDto[] getPaths(CollectInventoryPathRequest request) throws InventoryCollectorException;

    /**
     * The virtual machines below the item of the given id and type.
     */
    List<InventoryNode> getVirtualMachines(Long id, String type) throws Exception;

    <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException;

    /**
     * Fills the details of a discovery item of the collector's type into the given dto.
     */
    void getInventoryDetails(InventoryDiscoveryItemDto dto) throws InventoryCollectorException;

    /**
     * The account that the source item of the given type and uuid was discovered with; only
     * hypervisors with accounts of their own tell it.
     */
    default String detectSourceAccount(String nodeType, String uuid) throws InventoryCollectorException {
        // Collectors without accounts of their own keep this default. It wraps
        // FeatureNotSupportedException so that callers handle only the collector exception.
        throw new InventoryCollectorException(new FeatureNotSupportedException("no source accounts for " + nodeType));
    }
}
