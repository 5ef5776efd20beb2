/*
 * Holds the result of a grouped search: it echoes searchRegExp and holds the hits as a list of
 * GroupItemDto groups.
 */
package com.company.product.api.services.globalsearch.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The hits of a search grouped by category, with the text searched for.
 */
@Data
@Accessors(chain = true)
public class GlobalSearchResponse {

    private String searchRegExp;
    private List<GroupItemDto> groupItems;
}
