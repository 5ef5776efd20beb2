/*
 * Spring service that fills the hooks of AbstractTransporterTenantDiscoveryIntegration for the
 * GENERIC transporter type. getType returns the type it covers. The three hooks that would copy,
 * update or relink extra data for a tenant's copy are left empty.
 */
package com.company.product.services.transporter.core.integration.tenant;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.hypervisor.core.integration.AbstractTransporterTenantDiscoveryIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * Copies generic transporters into the tenants they are assigned to. A generic transporter is
 * installed by hand and has no deployment information, so the shared copy is complete.
 */
@Service
public class GenericTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {

    @Override
    public TransporterHostDto.TYPE getType() {
        return TransporterHostDto.TYPE.GENERIC;
    }

    /**
     * Receives the master transporter and the tenant's local copy, and leaves both untouched.
     */
    @Override
    protected void cloneExtraInfo(TransporterHost master, TransporterHost local) {
        // no deployment information
    }

    @Override
    protected void updateExtraInfo(TransporterHost master, TransporterHost local) {
        // no deployment information
    }

    @Override
    protected void updateEntityRelationship(TransporterHost local, String tenantUuid) {
        // no references to inventory items
    }
}
