/*
 * Progress counters as primitive ints. For example, processed 3 of total 10 with finished false
 * means the search has 7 indexes left to read.
 */
package com.company.product.api.services.globalsearch.dto.filesystem;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * How many indexes the running file search has read of how many, and whether it is done.
 */
@Data
@Accessors(chain = true)
public class FileIndexingSearchProgressResponse {

    private int total;
    private int processed;
    private boolean finished;
}
