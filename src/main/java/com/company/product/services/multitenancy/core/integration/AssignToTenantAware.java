/*
 * Contract with one call, removeReference, that drops a service's assignments to the given tenant.
 */
package com.company.product.services.multitenancy.core.integration;

import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * A service whose items the master can assign to tenants; the assignments are removed with the
 * tenant.
 */
public interface AssignToTenantAware {

    void removeReference(Tenant tenant) throws Exception;
}
