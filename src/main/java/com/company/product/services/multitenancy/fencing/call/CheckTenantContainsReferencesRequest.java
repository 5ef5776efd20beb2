/*
 * Input for a reference check against one tenant: the tenant and, for each item type, the set of
 * ids to look for, as plain data with chained setters.
 */
package com.company.product.services.multitenancy.fencing.call;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks which of the given items a tenant still uses.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CheckTenantContainsReferencesRequest {
    private Tenant tenant;
    /**
     * The ids of the items to check, by type.
     */
    private Map<HasTypeId, Set<Long>> checkVidList;
}
