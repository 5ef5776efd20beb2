/*
 * Spring registers this as the AWS implementation of the savepoint facade integration, and for AWS
 * it offers no savepoint creation.
 */
package com.company.product.hypervisors.aws.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;

import org.springframework.stereotype.Component;

@Component
public class AwsSavepointFacadeIntegration implements SavepointFacadeIntegration {

    @Override
    public SavepointMetadataDto create(SavepointMetadata savepointMetadata) {
        // Throws for any metadata passed, null included, so callers never get a DTO back from this
        // path.
        throw new FeatureNotSupportedException();
    }

}
