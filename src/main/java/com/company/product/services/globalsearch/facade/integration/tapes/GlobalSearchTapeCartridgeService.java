/*
 * Finds tape cartridges by name for the global search by passing the text and the limit to the
 * shared mining search under the tape cartridge category. The class holds no state besides that
 * service.
 */
package com.company.product.services.globalsearch.facade.integration.tapes;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryItemService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Tape cartridges in the global search, found by name.
 */
@Service
public class GlobalSearchTapeCartridgeService {

    @Autowired
    private GlobalSearchCategoryItemService globalSearchCategoryItemService;

    public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException {
        // The category constant alone selects which mining query runs.
        return globalSearchCategoryItemService.searchByMining(GlobalSearchConstants.CATEGORY.TAPE_CARTRIDGE, searchText, limit);
    }
}
