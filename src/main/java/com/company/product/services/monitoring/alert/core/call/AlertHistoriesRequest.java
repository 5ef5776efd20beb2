/*
 * A parameter object for alert history queries, holding a filter, the total-count and
 * filter-search flags, and an HvType. Its Lombok setters chain.
 */
package com.company.product.services.monitoring.alert.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class AlertHistoriesRequest {

    private DataFilter filter;

    private boolean loadTotalCount;
    private boolean isSearchByFilter;

    private CommonConstants.HvType hvType;
}
