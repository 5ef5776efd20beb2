/*
 * Adds physical machine agents to the global search as a category whose search delegates to the
 * shared mining search and whose detail is never available. Only search carries a Spring Security
 * permission.
 */
package com.company.product.services.globalsearch.facade.integration.physicalmachineagent;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryItemService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Global search category for physical machine agents, found by name through the category's data mining query. The
 * category has no detail response of its own.
 */
@Service
public class GlobalSearchPhysicalMachineAgentIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GlobalSearchCategoryItemService globalSearchCategoryItemService;

    /**
     * Spring Security rejects callers without this permission before the search runs.
     */
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    @Override
    public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException {
        // The category constant selects the mining query; the text and the limit are passed
        // through unchanged.
        return globalSearchCategoryItemService.searchByMining(GlobalSearchConstants.CATEGORY.PHYSICAL_MACHINE_AGENT, searchText, limit);
    }

    @Override
    public <T extends AbstractDetailResponse> T getDetail(String vid, @N Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        // Always throws and names the category and the vid, so callers must not ask this category
        // for a detail.
        throw new FeatureNotSupportedException("no global search detail for " + GlobalSearchConstants.CATEGORY.PHYSICAL_MACHINE_AGENT + ": " + vid);
    }
}
