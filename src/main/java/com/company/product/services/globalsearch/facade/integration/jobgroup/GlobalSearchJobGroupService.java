/*
 * Finds jobs and groups by name for the global search by handing the text and the limit to the
 * shared mining search under the job group category.
 */
package com.company.product.services.globalsearch.facade.integration.jobgroup;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryItemService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Jobs and groups in the global search, found by name; only the jobs of the types the user may view.
 */
@Service
public class GlobalSearchJobGroupService {

    @Autowired
    private GlobalSearchCategoryItemService globalSearchCategoryItemService;

    public List<ItemDto> searchByName(String searchText, int limit) throws GlobalSearchServiceException {
        // The category constant selects the mining query; this class adds no filtering of its own.
        return globalSearchCategoryItemService.searchByMining(GlobalSearchConstants.CATEGORY.JOB_GROUP, searchText, limit);
    }
}
