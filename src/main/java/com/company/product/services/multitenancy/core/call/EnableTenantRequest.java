/*
 * Asks to enable or disable a tenant, with a reason, as an asynchronous request; Lombok's @Data
 * with chained accessors supplies getters, setters returning this, equals, hashCode and toString.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Data
@Accessors(chain = true)
public class EnableTenantRequest extends AsyncSupportedRequest {
    private Tenant tenant;
    private boolean enable;
    private MultitenancyConstants.STATE_CHANGE_REASON reason;
    private boolean remoteTenant;
}
