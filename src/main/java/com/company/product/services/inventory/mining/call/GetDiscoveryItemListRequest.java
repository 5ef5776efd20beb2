/*
 * Carries the search text and the paging and sorting filter for a discovery item list query, with
 * chained Lombok setters.
 */
package com.company.product.services.inventory.mining.call;

import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetDiscoveryItemListRequest  {
    private String searchText;
    private DataFilter filter;

}
