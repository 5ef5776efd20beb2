/*
 * Savepoint facade hook for NAS that supports no metadata conversion: create always throws
 * FeatureNotSupportedException.
 */
package com.company.product.hypervisors.nas.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;

import org.springframework.stereotype.Component;

@Component
public class NasSavepointFacadeIntegration implements SavepointFacadeIntegration {

    @Override
    public SavepointMetadataDto create(SavepointMetadata metadata) {
        throw new FeatureNotSupportedException();
    }

}
