/*
 * Contract for an identifiable model that can report the tenant it is associated with.
 */
package com.company.product.services.msptenantdata.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import org.springframework.stereotype.Service;

@Service
public interface TenantDataCollectModel extends Identifiable {

    public Tenant getTenant();
}
