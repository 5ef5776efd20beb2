/*
 * Wraps one DataFilter for getListTenants; the Lombok setter returns the request, so it can be
 * built in one chain.
 */
package com.company.product.api.services.msptenantdata.tenantstatistic.call;

import com.company.product.ui.api.filter.DataFilter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Page, filter and sort of the tenant statistics list.
 */
@Data
@Accessors(chain = true)
public class TenantListRequest {

    private DataFilter filter;
}
