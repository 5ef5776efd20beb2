package com.company.product.services.multitenancy.core.integration;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

/**
 * A service whose items can refer to a tenant; a tenant that is still referenced is not removed.
 */
public interface TenantReferenceAware {

    /**
     * The items that refer to the tenant; empty when none does.
     */
    List<? extends Identifiable> getReferences(Tenant tenant) throws Exception;
}
