/*
 * Serves the replica category. Search delegates to GlobalSearchReplicaService. A detail is fetched
 * from the hypervisor integration that owns the vid. Unlike the protected item detail, the replica
 * detail is requested by the numeric id extracted from the vid.
 */
package com.company.product.services.globalsearch.facade.integration.replica;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.services.core.annotations.N;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Global search category for replicas. The detail of a replica comes from the integration of its
 * hypervisor.
 */
@Service
public class GlobalSearchReplicaIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GlobalSearchReplicaService globalSearchReplicaService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    @Override
    public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException {
        return globalSearchReplicaService.searchByName(searchText, limit);
    }

    /**
     * The integration lookup and the detail read run inside one read-only transaction.
     */
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    @Override
    public ReplicaDetailResponse getDetail(String vid, @N Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            // The vid is used twice: getByVid uses it to pick the hypervisor integration, and
            // getIdFromVid turns it into the Long id that getReplicaDetail expects.
            return integrationLocatorService.getIntegrations(GlobalSearchHypervisorIntegration.class)
                    .getByVid(vid)
                    .getReplicaDetail(InventoryTypeService.getIdFromVid(vid));
        } catch (GlobalSearchServiceException e) {
            // Passes the service's own exception through so that it is not wrapped twice.
            throw e;
        } catch (Throwable t) {
            // Any other failure, including one thrown while extracting the id, is wrapped.
            throw new GlobalSearchServiceException(t);
        }
    }
}
