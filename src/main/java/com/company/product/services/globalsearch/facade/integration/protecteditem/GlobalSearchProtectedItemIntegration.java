/*
 * Serves the protected item category. Search goes to GlobalSearchProtectedItemService. A detail
 * comes from locating the hypervisor integration that owns the vid and asking it for the protected
 * item detail. Both methods need the inventory view permission.
 */
package com.company.product.services.globalsearch.facade.integration.protecteditem;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.services.core.annotations.N;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Global search category for protected items: the hypervisors' items that a backup or replication job protects. The detail of an item comes from the integration of its
 * hypervisor.
 */
@Service
public class GlobalSearchProtectedItemIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GlobalSearchProtectedItemService globalSearchProtectedItemService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    @Override
    public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException {
        return globalSearchProtectedItemService.searchProtectedByName(searchText, limit);
    }

    /**
     * The integration lookup and the hypervisor's detail read run inside one read-only
     * transaction.
     */
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    @Override
    public ProtectedItemDetailResponse getDetail(String vid, @N Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            // getByVid picks the integration from the vid, so each item is routed to the
            // integration of its own hypervisor kind.
            return integrationLocatorService.getIntegrations(GlobalSearchHypervisorIntegration.class)
                    .getByVid(vid)
                    .getProtectedItemDetail(vid);
        } catch (GlobalSearchServiceException e) {
            // Already the service's own exception, so it passes through as is instead of being
            // nested inside a second one.
            throw e;
        } catch (Throwable t) {
            // Any other failure from the lookup or the detail read is wrapped.
            throw new GlobalSearchServiceException(t);
        }
    }
}
