/*
 * Spring component giving the physical-machine implementation of the savepoint facade integration,
 * whose single operation refuses to build savepoint metadata.
 */
package com.company.product.hypervisors.physical.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;

import org.springframework.stereotype.Component;

@Component
public class PhysicalSavepointFacadeIntegration implements SavepointFacadeIntegration {
    @Override
    public SavepointMetadataDto create(SavepointMetadata metadata) {
        // No DTO is ever returned; every caller reaching this path receives
        // FeatureNotSupportedException instead of a result.
        throw new FeatureNotSupportedException();
    }
}
