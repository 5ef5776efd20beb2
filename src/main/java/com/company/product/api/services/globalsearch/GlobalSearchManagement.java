/*
 * Declares the global search: a search grouped by category, a paged list, detail lookups for hits,
 * and a file-index search whose progress comes from a separate call. The detail methods are
 * generic in an AbstractDetailResponse subtype that the caller picks. If the returned object is
 * not that subtype, the assignment at the call site throws ClassCastException. Every call can fail
 * with GlobalSearchManagementException.
 */
package com.company.product.api.services.globalsearch;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.GlobalSearchItemDto;
import com.company.product.api.services.globalsearch.dto.GlobalSearchRequest;
import com.company.product.api.services.globalsearch.dto.GlobalSearchRequest2;
import com.company.product.api.services.globalsearch.dto.GlobalSearchResponse;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchProgressResponse;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchRequest;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchResponse;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * Remoting API of the GlobalSearchManagement action; GlobalSearchFacade implements it.
 */
public interface GlobalSearchManagement {

    /**
     * Returns the hits as GroupItemDto groups, together with the text searched for.
     */
    GlobalSearchResponse search(GlobalSearchRequest request) throws GlobalSearchManagementException;

    <T extends AbstractDetailResponse> T getDetail(String vid, ApiConstants.GLOBAL_SEARCH_CATEGORY category, Integer clientTimeOffsetToUtc) throws GlobalSearchManagementException;

    <T extends AbstractDetailResponse> List<T> getListDetail(List<String> vids, ApiConstants.GLOBAL_SEARCH_CATEGORY category, Integer clientTimeOffsetToUtc) throws GlobalSearchManagementException;

    /**
     * Paged variant that takes a ListRequest subclass and returns a ListResponse of hits that each
     * carry a vid.
     */
    ListResponse<GlobalSearchItemDto> list(GlobalSearchRequest2 request) throws GlobalSearchManagementException;

    /**
     * Returns one page of found files with a total count.
     */
    FileIndexingSearchResponse searchFileSystem(FileIndexingSearchRequest request) throws GlobalSearchManagementException;

    /**
     * Takes no argument, so the caller does not name the search it reports on.
     */
    FileIndexingSearchProgressResponse getFileSystemSearchProgress() throws GlobalSearchManagementException;
}
