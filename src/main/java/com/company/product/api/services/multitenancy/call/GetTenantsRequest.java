/*
 * Wraps one DataFilter for getTenants and getTenantsShort; the Lombok setter returns the request,
 * so it can be chained.
 */
package com.company.product.api.services.multitenancy.call;

import com.company.product.ui.api.filter.DataFilter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Page, filter and sort of the tenant list; sorted by name when no filter is given.
 */
@Data
@Accessors(chain = true)
public class GetTenantsRequest {

    private DataFilter filter;
}
