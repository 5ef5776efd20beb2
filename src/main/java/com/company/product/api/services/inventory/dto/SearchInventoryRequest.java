/*
 * Same fields as CollectInventoryRequest plus a filter string, so changes to one request shape may
 * need mirroring in the other; setters chain.
 */
package com.company.product.api.services.inventory.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Searches the inventory tree of a view for the items whose names match the filter.
 */
@Data
@Accessors(chain = true)
public class SearchInventoryRequest {

    private ApiConstants.INVENTORY_VIEW_TYPE viewType;
    private String rootNodeVid;
    private String paramVid;
    /**
     * Plain text here, unlike additionalFilters, which holds structured DataFilterCriterion
     * entries.
     */
    private String filter;
    private List<DataFilterCriterion> additionalFilters;
    private ApiConstants.INVENTORY_GROUPING grouping;
    private List<String> selectedItems;
    private int[] selectedItemTypes;
}
