/*
 * Contract that converts savepoint metadata into API DTOs and, optionally, serves savepoint
 * listings to the API. Only create must be implemented; both listing methods throw
 * FeatureNotSupportedException unless overridden.
 */
package com.company.product.services.savepoint.facade;

import com.company.product.api.services.job.management.dto.GetSavepointListRequest;
import com.company.product.api.services.job.management.dto.GetSavepointListResponse;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.processing.SavepointMetadata;

import java.util.List;

public interface SavepointFacadeIntegration {
    SavepointMetadataDto create(SavepointMetadata savepointMetadata);

    default List<SavepointDto> getSavepoints(String backupObjectId, Integer limit) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Overrides may report their own failures through the checked
     * SavepointFacadeIntegrationException declared here.
     */
    default GetSavepointListResponse listSavepoints(GetSavepointListRequest request) throws SavepointFacadeIntegrationException {
        throw new FeatureNotSupportedException();
    }
}
