/*
 * Pairs a free search text with a DataFilter; either may be left null, and setters return the
 * object for chaining.
 */
package com.company.product.api.services.inventory.dto;

import com.company.product.ui.api.filter.DataFilter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Searches the discovery items by text and filter.
 */
@Data
@Accessors(chain = true)
public class DiscoveryItemSearchRequest {

    private String searchText;
    private DataFilter filter;
}
