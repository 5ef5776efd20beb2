/*
 * Remote inventory API. Each method validates its arguments, delegates to InventoryNodeService or
 * InventoryMiningService, and returns the result wrapped in a ListResponse, a map or a string. The
 * view-based calls also check the view type against the multitenancy rules first. Any Throwable
 * raised inside a method's try block is rethrown as InventoryManagementException. Whatever
 * ValidationUtils throws before that block propagates unwrapped. Access is gated by the Spring
 * Security annotation on each method.
 */
package com.company.product.services.inventory.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.InventoryManagement;
import com.company.product.api.services.inventory.InventoryManagementException;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.DiscoveryItemSearchRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.MethodNotAllowedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListResponse;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(InventoryManagement.class)
public class InventoryFacade implements InventoryManagement {
    @Autowired
    private InventoryNodeService inventoryNodeService;

    @Autowired
    private InventoryMiningService inventoryMiningService;

    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @PreAuthorize("@InventoryFacadeSecurityCheckService.canCollect(authentication, #request)")
    public ListResponse<InventoryNode> collect(CollectInventoryRequest request) throws InventoryManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getViewType(), "common.error.empty.value", "request.viewType");
        // The root vid is optional, but a non-null value must pass the vid check.
        ValidationUtils.assertNullOrValidVid(request.getRootNodeVid(), "common.error.empty.value", "request.rootNodeVid");
        try {
            // This check runs inside the try, so a MethodNotAllowedException reaches the caller
            // wrapped in InventoryManagementException.
            checkMethodAllowed(request.getViewType());
            List<InventoryNode> result = inventoryNodeService.collect(request);
            return new ListResponse<>(result);
        } catch (Throwable t) {
            throw new InventoryManagementException(t);
        }
    }


    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_BASIC_INVENTORY"})
    public ListResponse<InventoryNode> getNodes(boolean fillInExtendedInfo, String... vidList) throws InventoryManagementException {
        ValidationUtils.assertNotNull(vidList, "common.error.empty.value", "vidList");
        // Between 1 and 20000 vids per call. An empty array fails this check, as does an array of
        // 20001 vids.
        ValidationUtils.assertInRange(vidList, 1, 20000, "common.error.array.length", "vidList", 1, 20000);
        try {
            InventoryNode[] nodes = inventoryNodeService.get(fillInExtendedInfo, vidList);
            return new ListResponse<>(Arrays.asList(nodes));
        } catch (Throwable t) {
            throw new InventoryManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_BASIC_INVENTORY"})
    public ListResponse<NamePathDto> getPaths(CollectInventoryPathRequest request) throws InventoryManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getViewType(), "common.error.empty.value", "request.viewType");
        // Here the vid list is only checked for null; unlike getNodes, its length is not bounded.
        ValidationUtils.assertNotNull(request.getVidList(), "common.error.empty.value", "request.vidList");
        try {
            checkMethodAllowed(request.getViewType());
            NamePathDto[] paths = inventoryNodeService.getPaths(request);
            return new ListResponse<>(Arrays.asList(paths));
        } catch (Throwable t) {
            throw new InventoryManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_BASIC_INVENTORY"})
    public ListResponse<InventoryNode> list(ListInventoryRequest request) throws InventoryManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        // Two request shapes are accepted. With neither nodeType nor nodeId set, includeTypes must
        // be non-empty. Once either is set, both are required, so a request with only nodeId fails
        // on the nodeType check.
        if (request.getNodeType() == null && request.getNodeId() == null) {
            ValidationUtils.assertNotEmpty(request.getIncludeTypes(), "common.error.empty.value", "request.includeTypes");
        } else {
            ValidationUtils.assertNotNull(request.getNodeId(), "common.error.empty.value", "request.nodeId");
            ValidationUtils.assertNotNull(request.getNodeType(), "common.error.empty.value", "request.nodeType");
        }

        try {
            List<InventoryNode> result = inventoryNodeService.list(request);
            return new ListResponse<>(result);
        } catch (Throwable t) {
            throw new InventoryManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_BASIC_INVENTORY"})
    public Map listVirtualMachines(String... vidList) throws InventoryManagementException {
        ValidationUtils.assertNotNull(vidList, "common.error.empty.value", "vidList");
        try {
            // Results are keyed by the requested vid. A duplicate vid is queried again and its
            // later result replaces the earlier entry.
            Map<String, List<InventoryNode>> map = new HashMap<>();
            for(String rootNodeVid : vidList) {
                // Each vid is split by InventoryTypeService into the String and Long pair that
                // listVirtualMachine takes.
                Pair<String, Long> typeId = InventoryTypeService.fromVid(rootNodeVid);
                List<InventoryNode> lst = inventoryNodeService.listVirtualMachine(typeId.getOne(), typeId.getTwo());
                map.put(rootNodeVid, lst);
            }
            return map;
        } catch (Throwable t) {
            throw new InventoryManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured({"PERMISSION_VIEW_BASIC_INVENTORY"})
    public ListResponse<InventoryNode> search(SearchInventoryRequest request) throws InventoryManagementException {
        // Filter length limits apply only when no item types are selected. With at least one
        // selected type, a short or absent filter passes.
        if(request.getSelectedItemTypes()==null || request.getSelectedItemTypes().length==0) {
            ValidationUtils.assertInRange(request.getFilter(), CommonConstants.MIN_SEARCH_CHARS, CommonConstants.MAX_SEARCH_CHARS, "common.error.short.value", "request.filter");
        }
        try {
            checkMethodAllowed(request.getViewType());
            List<InventoryNode> result = inventoryNodeService.search(request);
            return new ListResponse<>(result);
        } catch (Throwable t) {
            throw new InventoryManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_BASIC_INVENTORY"})
    public String detectSourceAccount(String nodeType, String uuid) throws InventoryManagementException{
        ValidationUtils.assertNotNull(nodeType, "common.error.empty.value", "nodeType");
        ValidationUtils.assertNotNull(uuid, "common.error.empty.value", "uuid");
        try {
            return inventoryNodeService.detectSourceAccount(nodeType, uuid);
        } catch (Throwable t) {
            throw new InventoryManagementException(t);
        }
    }

    private void checkMethodAllowed(ApiConstants.INVENTORY_VIEW_TYPE type) throws MethodNotAllowedException {
        // The restriction exists only in multitenancy mode, and a null view type always passes.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            if (type != null) {
                // Only these two view types are limited to the master tenant; every other type
                // passes for any tenant.
                boolean typeAllowInMasterOnly = ApiConstants.INVENTORY_VIEW_TYPE.AD_GROUP_USER_TREE == type
                        || ApiConstants.INVENTORY_VIEW_TYPE.TENANT_INVENTORY_TREE == type;
                if (typeAllowInMasterOnly && !MultitenancyInfoService.isMasterTenant()) {
                    throw new MethodNotAllowedException(Lang.get("services.auth.runas.method.not.allowed.for.non.master.tenant"));
                }
            }
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_BASIC_INVENTORY"})
    public ListResponse<InventoryDiscoveryItemDto> getDiscoveryItems(DiscoveryItemSearchRequest request)
            throws InventoryManagementException{
        try {
            // Only the filter and search text of the request are passed on; the mining service
            // both counts and fetches the items.
            GetDiscoveryItemListResponse response = inventoryMiningService.getDiscoveryItems(
                    new GetDiscoveryItemListRequest()
                            .setFilter(request.getFilter())
                            .setSearchText(request.getSearchText())
            );

            List<InventoryDiscoveryItemDto> collect = response.getList().stream().map(discoveryItem -> {
                // The mining item's own id goes to realId, because the id field is reassigned by
                // position below.
                InventoryDiscoveryItemDto inventoryDiscoveryItemDto =
                        new InventoryDiscoveryItemDto()
                                .setRealId(discoveryItem.getId())
                                .setName(discoveryItem.getName())
                                .setMasterVid(discoveryItem.getMasterVid())
                                .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, discoveryItem.getType()))
                                .setItemTypeDisplay(discoveryItem.getItemTypeDisplay());
                // Fills in further details on the dto in place. If this throws
                // InventoryCollectorException, that item is still returned without the details and
                // the remaining items continue.
                try {
                    inventoryNodeService.getInventoryDetails(inventoryDiscoveryItemDto);
                } catch (InventoryCollectorException e) {
                    e.printStackTrace();
                }
                return inventoryDiscoveryItemDto;
            }).collect(Collectors.toList());

            // Ids are 1-based list positions, so three items get ids 1, 2 and 3. They are unique
            // only within one response.
            for(int i=1; i<=collect.size(); i++)
                collect.get(i-1).setId(i);

            // The reported total is the mining count, not the list size, and is narrowed to int
            // through Long.valueOf(...).intValue().
            return new ListResponse<>(collect, Long.valueOf(response.getTotal()).intValue());
        } catch (Throwable t) {
            throw new InventoryManagementException(t);
        }
    }

}
