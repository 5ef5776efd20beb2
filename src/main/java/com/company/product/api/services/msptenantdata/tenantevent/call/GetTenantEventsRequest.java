/*
 * Carries the DataFilter for paging, filtering and sorting tenant events.
 */
package com.company.product.api.services.msptenantdata.tenantevent.call;

import com.company.product.ui.api.filter.DataFilter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Page, filter and sort of the tenant events list.
 */
@Data
@Accessors(chain = true)
public class GetTenantEventsRequest {

    private DataFilter filter;
}
