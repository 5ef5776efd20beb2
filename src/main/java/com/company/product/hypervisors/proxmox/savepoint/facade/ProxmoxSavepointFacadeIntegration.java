/*
 * Spring component that plugs Proxmox into the savepoint facade but rejects every request, since
 * create throws FeatureNotSupportedException without reading the metadata.
 */
package com.company.product.hypervisors.proxmox.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;

import org.springframework.stereotype.Component;

/**
 * Savepoints are not supported for Proxmox.
 */
@Component
public class ProxmoxSavepointFacadeIntegration implements SavepointFacadeIntegration {

    @Override
    public SavepointMetadataDto create(SavepointMetadata metadata) {
        // Callers get this exception, never a null or empty result.
        throw new FeatureNotSupportedException();
    }
}
