/*
 * Requests a file search. fromDate and toDate bound the dates, backupIds narrows the backups,
 * clientTimeOffsetToUtc is boxed and may be null, and filter pages the hits.
 */
package com.company.product.api.services.globalsearch.dto.filesystem;

import com.company.product.ui.api.filter.DataFilter;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Searches the file indexes of backups for names containing the text, within the dates and
 * backups given; the filter pages the results.
 */
@Data
@Accessors(chain = true)
public class FileIndexingSearchRequest {

    private String searchText;
    private Integer clientTimeOffsetToUtc;
    private DateTime fromDate;
    private DateTime toDate;
    private List<String> backupIds;
    private DataFilter filter;
}
