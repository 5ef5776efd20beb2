/*
 * Chained setters; discoverItemVid picks the master item, and both fields stay null until they are
 * set.
 */
package com.company.product.services.hypervisor.core.call.tenant;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refreshes the tenants' copies of a discovery item of the master inventory; all tenants when no tenant is named.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshInventoryTenantsRequest extends AsyncSupportedRequest {

    private String discoverItemVid;
    private String tenantUuid;
}
