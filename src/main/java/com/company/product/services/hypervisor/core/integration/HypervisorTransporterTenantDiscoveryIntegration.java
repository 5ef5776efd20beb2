package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.multitenancy.core.call.TransporterTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantTransporterRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersPerTypeResponse;

/**
 * Copies the master tenant's transporters of one type into the tenants they are assigned to, and
 * keeps the copies up to date.
 */
public interface HypervisorTransporterTenantDiscoveryIntegration {

    /**
     * The transporter type that this integration copies.
     */
    TransporterHostDto.TYPE getType();

    /**
     * Makes the tenant's transporters of this type exactly the given master transporters: copies
     * the new ones, updates the others and removes the copies of those no longer assigned. A copy
     * that cannot be removed is reported.
     */
    AssignTransportersPerTypeResponse assignTransporterToLocalTenant(TransporterTenantDiscoveryRequest request)
            throws HypervisorTenantDiscoveryIntegrationException;

    /**
     * Updates one tenant's copy of a master transporter.
     */
    void updateTenantTransporterToLocal(UpdateTenantTransporterRequest request) throws HypervisorTenantDiscoveryIntegrationException;
}
