/*
 * Holds list search settings where criteria are grouped by item type name, together with the sort,
 * direction and page window of the result.
 */
package com.company.product.ui.api.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A filter whose criteria are given for each type of the searched items, by the type's name,
 * with the sort and page of the result.
 */
@Data
@Accessors(chain = true)
public class TypedDataFilter {

    /**
     * LinkedHashMap keeps the types in the order they were added.
     */
    private Map<String, List<DataFilterCriterion>> criteria = new LinkedHashMap<>();
    private String sort;
    private Boolean sortAsc;
    private Integer start;
    private Integer count;
}
