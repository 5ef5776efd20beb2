/*
 * Requests tenant removal asynchronously; the Lombok constructor takes tenant, destroy and
 * remoteTenant in that order, and with only getters the values stay fixed.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RemoveTenantRequest extends AsyncSupportedRequest {
    private Tenant tenant;
    private boolean destroy;
    private boolean remoteTenant;
}
