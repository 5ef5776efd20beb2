/*
 * Contract each global search category implements. Failures of either call come out as
 * GlobalSearchServiceException, and the caller picks the detail type through the method's type
 * parameter.
 */
package com.company.product.services.globalsearch.facade.integration;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.core.annotations.N;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

/**
 * One category of the global search (backups, job groups, recovery points, tape cartridges):
 * finds its items by text and gives the details of one.
 */
public interface GlobalSearchCategoryIntegration {

    List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException;

    <T extends AbstractDetailResponse> T getDetail(String vid, @N Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException;
}
