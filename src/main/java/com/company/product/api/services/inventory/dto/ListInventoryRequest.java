/*
 * Carries a listing request: view, node id and type, type lists to include or exclude, selected
 * items, extra filters and a flag; setters chain.
 */
package com.company.product.api.services.inventory.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lists the children of a node, or with no node every item of the included types.
 */
@Data
@Accessors(chain = true)
public class ListInventoryRequest {

    private ApiConstants.INVENTORY_VIEW_TYPE viewType;
    /**
     * A boxed Long, so a request can leave the node unset as null.
     */
    private Long nodeId;
    private String nodeType;
    private List<String> includeTypes;
    private List<String> excludeTypes;
    private List<String> selectedItems;
    private List<DataFilterCriterion> additionalFilters;
    /**
     * Primitive flag that defaults to false.
     */
    private boolean includeNodeToo;
}
