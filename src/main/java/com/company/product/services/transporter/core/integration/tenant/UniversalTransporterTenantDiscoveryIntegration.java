/*
 * Spring service that fills the hooks of AbstractTransporterTenantDiscoveryIntegration for the
 * UNIVERSAL transporter type. getType names the type, and the clone, update and relationship hooks
 * do nothing. No deployment data or inventory links are carried from the master to the tenant's
 * copy.
 */
package com.company.product.services.transporter.core.integration.tenant;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.hypervisor.core.integration.AbstractTransporterTenantDiscoveryIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * Copies universal transporters into the tenants they are assigned to. Their deployment
 * information names the master's hosts and machines and serves only to deploy and upgrade the
 * transporter, which the master tenant does; the tenant's copy is used as it is.
 */
@Service
public class UniversalTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {

    @Override
    public TransporterHostDto.TYPE getType() {
        return TransporterHostDto.TYPE.UNIVERSAL;
    }

    @Override
    protected void cloneExtraInfo(TransporterHost master, TransporterHost local) {
        // deployment information stays with the master
    }

    @Override
    protected void updateExtraInfo(TransporterHost master, TransporterHost local) {
        // deployment information stays with the master
    }

    /**
     * Gets the local copy and the tenant's uuid but changes neither.
     */
    @Override
    protected void updateEntityRelationship(TransporterHost local, String tenantUuid) {
        // the copy keeps no references to inventory items
    }
}
