/*
 * Savepoint creation is declined for Office 365: this Spring-registered SavepointFacadeIntegration
 * never builds metadata.
 */
package com.company.product.hypervisors.office365.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;

import org.springframework.stereotype.Component;

/**
 * This class implements Office365 facades integration for SavepointFacade
 */
@Component
public class Office365SavepointFacadeIntegration implements SavepointFacadeIntegration {

    @Override
    public SavepointMetadataDto create(SavepointMetadata metadata) {
        // The exception is thrown for any argument, including null, so callers never receive a
        // SavepointMetadataDto from here.
        throw new FeatureNotSupportedException();
    }
}
