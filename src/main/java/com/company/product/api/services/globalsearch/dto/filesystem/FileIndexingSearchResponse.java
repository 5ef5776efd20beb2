/*
 * totalCount is a primitive int, so it reads zero when unset; children holds only the current
 * page.
 */
package com.company.product.api.services.globalsearch.dto.filesystem;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A page of the files found so far, with their total.
 */
@Data
@Accessors(chain = true)
public class FileIndexingSearchResponse {

    private int totalCount;
    private List<FileSystemInfoItemDto> children;
}
