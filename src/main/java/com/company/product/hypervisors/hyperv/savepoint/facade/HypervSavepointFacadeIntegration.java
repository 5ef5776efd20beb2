/*
 * Registers a Spring component whose savepoint creation for hyperv is not supported, so every call
 * to create ends in FeatureNotSupportedException.
 */
package com.company.product.hypervisors.hyperv.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;

import org.springframework.stereotype.Component;

@Component
public class HypervSavepointFacadeIntegration implements SavepointFacadeIntegration {
	@Override
	public SavepointMetadataDto create(SavepointMetadata metadata) {
		// The metadata argument is never read, so any input, null included, gets the same
		// exception.
		throw new FeatureNotSupportedException();
	}
}
