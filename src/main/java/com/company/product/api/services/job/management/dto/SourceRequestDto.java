/*
 * Holds the sources to check as a list of SourceDto pairs, each a source vid with an optional
 * savepoint vid. The list may be null when unset.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The sources whose savepoints are checked, each with an optional savepoint.
 */
@Data
@Accessors(chain = true)
public class SourceRequestDto {

    private List<SourceDto> sourceList;

    /**
     * A source and the savepoint to check for it; without one, its latest savepoint is checked.
     */
    @Data
    @Accessors(chain = true)
    public static class SourceDto {

        private String sourceVid;
        private String savepointVid;
    }
}
