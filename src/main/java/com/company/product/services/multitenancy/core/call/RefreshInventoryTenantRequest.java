/*
 * Carries the tenant and the master's discovery item for an inventory refresh; the chained setters
 * return the request, so it can be filled in one expression.
 */
package com.company.product.services.multitenancy.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Refreshes the items that a tenant has of one discovery item of the master.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RefreshInventoryTenantRequest {
    private String tenantUuid;
    private String discoverItemMasterVid;
}
