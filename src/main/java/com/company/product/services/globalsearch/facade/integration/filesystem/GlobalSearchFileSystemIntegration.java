/*
 * Serves the file system category by running one paged file index search and mapping each found
 * entry to a search item. The incoming text is in the SQL LIKE form that the other categories use,
 * so toPlainText reduces it to plain text before the request is built. Any failure during search
 * is wrapped in GlobalSearchServiceException; getDetail always throws.
 */
package com.company.product.services.globalsearch.facade.integration.filesystem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchRequest;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchResponse;
import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoItemDto;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileSystemService;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.ui.api.filter.DataFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Global search category for the files and folders of the file indexes. A search starts (or goes
 * on with) the file index search of the current user and gives its first found items; the
 * category has no detail response of its own.
 */
@Service
public class GlobalSearchFileSystemIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GlobalSearchFileSystemService globalSearchFileSystemService;

    @Override
    public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException {
        try {
            // Asks for the first page only: start 0 and at most limit entries, so a limit of 10
            // returns entries 0 to 9.
            DataFilter filter = new DataFilter();
            filter.setStart(0);
            filter.setCount(limit);
            FileIndexingSearchResponse response = globalSearchFileSystemService.searchFiles(new FileIndexingSearchRequest()
                    .setSearchText(toPlainText(searchText))
                    .setFilter(filter));
            List<ItemDto> items = new ArrayList<>();
            // A response without children yields an empty list rather than an error.
            if (response.getChildren() != null) {
                for (FileSystemInfoItemDto found : response.getChildren()) {
                    // Each entry becomes an item of type FILE or FOLDER, chosen by isFile, and
                    // carries the entry itself as its specific info.
                    items.add(new ItemDto()
                            .setId(found.getId())
                            .setName(found.getName())
                            .setCategory(ApiConstants.GLOBAL_SEARCH_CATEGORY.FILE_SYSTEM)
                            .setType(found.isFile() ? "FILE" : "FOLDER")
                            .setSpecificInfo(found));
                }
            }
            return items;
        } catch (Throwable t) {
            // Every Throwable, runtime exceptions and errors included, leaves as a
            // GlobalSearchServiceException.
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public <T extends AbstractDetailResponse> T getDetail(String vid, @N Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        // No detail exists for this category, so every call throws and names the vid.
        throw new FeatureNotSupportedException("no global search detail for a file system item: " + vid);
    }

    /**
     * The file index search matches plain text within names: the SQL LIKE pattern of the global
     * search loses its enclosing wildcards and escapes.
     */
    private String toPlainText(String searchText) {
        if (searchText == null) {
            return null;
        }
        String text = searchText;
        // Strips every leading wildcard, so %%abc becomes abc.
        while (text.startsWith("%")) {
            text = text.substring(1);
        }
        // Strips trailing wildcards one at a time but stops at an escaped \%, so abc\% keeps its
        // literal percent sign while abc%% becomes abc.
        while (text.endsWith("%") && !text.endsWith("\\%")) {
            text = text.substring(0, text.length() - 1);
        }
        // Unescapes underscore, percent and backslash in that order; for example, %ab\_c% is
        // trimmed to ab\_c and then becomes ab_c.
        return text.replace("\\_", "_").replace("\\%", "%").replace("\\\\", "\\");
    }
}
