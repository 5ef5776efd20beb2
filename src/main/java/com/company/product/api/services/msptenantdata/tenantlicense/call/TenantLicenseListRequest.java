package com.company.product.api.services.msptenantdata.tenantlicense.call;

import com.company.product.ui.api.filter.DataFilter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Page, filter and sort of the tenant licenses list.
 */
@Data
@Accessors(chain = true)
public class TenantLicenseListRequest {

    private DataFilter filter;
}
