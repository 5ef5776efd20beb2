/*
 * Exposes global search as a remote API. Each method is guarded by the view-global-search
 * permission, and search and both detail calls also by the global search licence flag. The work is
 * handed to GlobalSearchService, or to GlobalSearchFileSystemService for file system search. Every
 * method catches Throwable and rethrows it wrapped in GlobalSearchManagementException, so callers
 * see one exception type. Only list has logic of its own: it turns the request's API categories
 * into internal ones, asks the service for matching items and their total, and maps each stored
 * item to a GlobalSearchItemDto that a hypervisor integration can refine.
 */
package com.company.product.services.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.globalsearch.GlobalSearchManagement;
import com.company.product.api.services.globalsearch.GlobalSearchManagementException;
import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.GlobalSearchItemDto;
import com.company.product.api.services.globalsearch.dto.GlobalSearchRequest;
import com.company.product.api.services.globalsearch.dto.GlobalSearchRequest2;
import com.company.product.api.services.globalsearch.dto.GlobalSearchResponse;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchProgressResponse;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchRequest;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileSystemService;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemResponse;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.ListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(GlobalSearchManagement.class)
public class GlobalSearchFacade implements GlobalSearchManagement {

    @Autowired
    private GlobalSearchService globalSearchService;
    @Autowired
    private GlobalSearchFileSystemService globalSearchFileSystemService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    @Qualifier("AlerterMain") protected Alerter alerter;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH")
    @Licensed(property = LicensingConstants.PROPERTY.DASH_CAN_USE_GLOBAL_SEARCH, value = true)
    public GlobalSearchResponse search(final GlobalSearchRequest request) throws GlobalSearchManagementException {
        // Catching Throwable means errors, runtime exceptions and the service's own
        // GlobalSearchServiceException all reach the caller as the cause of a
        // GlobalSearchManagementException.
        try {
            return this.globalSearchService.search(request);
        } catch (final Throwable t) {
            throw new GlobalSearchManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH")
    @Licensed(property = LicensingConstants.PROPERTY.DASH_CAN_USE_GLOBAL_SEARCH, value = true)
    public <T extends AbstractDetailResponse> T getDetail(String vid, ApiConstants.GLOBAL_SEARCH_CATEGORY category,
            Integer clientTimeOffsetToUtc) throws GlobalSearchManagementException {
        try {
            return this.globalSearchService.getDetail(vid, category, clientTimeOffsetToUtc);
        } catch (final Throwable t) {
            throw new GlobalSearchManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH")
    @Licensed(property = LicensingConstants.PROPERTY.DASH_CAN_USE_GLOBAL_SEARCH, value = true)
    public <T extends AbstractDetailResponse> List<T> getListDetail(List<String> vids, ApiConstants.GLOBAL_SEARCH_CATEGORY category,
            Integer clientTimeOffsetToUtc) throws GlobalSearchManagementException {
        // Details are fetched one vid at a time in the given order, so the result lines up index
        // by index with vids. An empty list yields an empty result. A null list throws inside the
        // try and is wrapped. The first vid that fails discards everything fetched so far, and the
        // whole call throws.
        List<T> list = new ArrayList<>();
        try {
            for (String vid : vids) {
                list.add(this.globalSearchService.getDetail(vid, category, clientTimeOffsetToUtc));
            }
            return list;
        } catch (Throwable t) {
            throw new GlobalSearchManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH")
    public ListResponse<GlobalSearchItemDto> list(GlobalSearchRequest2 request) throws GlobalSearchManagementException {
        try {
            // Null or empty categories mean nothing can match, so an empty list with total 0 is
            // returned without calling the service.
            if (CollectionUtils.isEmpty(request.getFilterCategories())) {
                return new ListResponse<GlobalSearchItemDto>(new ArrayList<>(), 0);
            }
            //convert
            List<GlobalSearchConstants.CATEGORY> categories = request.getFilterCategories().stream()
                    .map(item -> DtoHelperService.convertTo(GlobalSearchConstants.CATEGORY.class, item)).collect(Collectors.toList());
            // The service rewrites the search text into SQL wildcard form and counts matches
            // before fetching them; getTotal() is that count and becomes the response total.
            GetGlobalDataItemResponse list = this.globalSearchService
                    .list(new GetGlobalDataItemRequest().setSearchText(request.getSearchText()).setCategories(categories)
                            .setFilter(request.getFilter()));
            //convert
            List<GlobalSearchItemDto> collect = list.getList().stream().map(item -> {
                GlobalSearchItemDto globalItemDto = new GlobalSearchItemDto();
                // A hypervisor integration is used only when one is registered for the item's
                // hypervisor type. Items without one keep the subtype read from storage.
                GlobalSearchHypervisorIntegration integration =
                        this.integrationLocatorService.getIntegrations(GlobalSearchHypervisorIntegration.class)
                                .exists(CommonConstants.HvType.getByValue(item.getHvType())) ?
                                this.integrationLocatorService.getIntegrations(GlobalSearchHypervisorIntegration.class)
                                        .get(CommonConstants.HvType.valueOf(item.getHvType())) :
                                null;
                globalItemDto.setId(item.getId()).setName(item.getName())
                        .setCategory(DtoHelperService.convertTo(ApiConstants.GLOBAL_SEARCH_CATEGORY.class, item.getCategory()))
                        .setHvType(item.getHvType()).setType(item.getType()).setSubType(item.getSubType())
                        .setSpecificInfo(item.getSpecificInfo());
                // The vid is built from the item's type and its id parsed as a long. A non-numeric
                // id throws NumberFormatException, which fails the whole list call rather than
                // skipping the item.
                globalItemDto.setVid(InventoryTypeService.toVid(item.getType(), Long.valueOf(item.getId())));
                // The integration runs after every other field is set, so it receives the fully
                // populated dto.
                if (integration != null) {
                    integration.updateSubTypeItem(globalItemDto);
                }
                return globalItemDto;
            }).collect(Collectors.toList());
            // The long total from the service is narrowed to int for ListResponse.
            return new ListResponse<>(collect, (int) list.getTotal());
        } catch (final Throwable t) {
            throw new GlobalSearchManagementException(t);
        }
    }

    /**
     * Unlike search and the detail calls, the two file system calls carry no licence check; only
     * the view permission guards them.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH")
    public FileIndexingSearchResponse searchFileSystem(FileIndexingSearchRequest request)
            throws GlobalSearchManagementException {
        try {
            return this.globalSearchFileSystemService.searchFiles(request);
        } catch (final Throwable t) {
            throw new GlobalSearchManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH")
    public FileIndexingSearchProgressResponse getFileSystemSearchProgress() throws GlobalSearchManagementException {
        try {
            return this.globalSearchFileSystemService.getSearchProgress();
        } catch (final Throwable t) {
            throw new GlobalSearchManagementException(t);
        }
    }


}
