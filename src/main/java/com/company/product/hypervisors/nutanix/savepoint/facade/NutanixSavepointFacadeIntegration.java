/*
 * Registers as the Nutanix implementation of the savepoint facade integration. Creating a
 * savepoint is not supported: create ignores its metadata and always throws
 * FeatureNotSupportedException, so no DTO is ever returned.
 */
package com.company.product.hypervisors.nutanix.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;

import org.springframework.stereotype.Component;

@Component
public class NutanixSavepointFacadeIntegration implements SavepointFacadeIntegration {

    @Override
    public SavepointMetadataDto create(SavepointMetadata metadata) {
        throw new FeatureNotSupportedException();
    }
}
