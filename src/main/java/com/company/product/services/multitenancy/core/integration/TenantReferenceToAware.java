/*
 * One call, freeTenantAndRemove, hands the tenant to the service, which may fail with any
 * Exception.
 */
package com.company.product.services.multitenancy.core.integration;

import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * A service that keeps data about a tenant, freed and removed with the tenant.
 */
public interface TenantReferenceToAware {

    void freeTenantAndRemove(Tenant tenant) throws Exception;
}
