/*
 * Parameter object for VolatileObjectServiceIntegration.remove, built with Lombok chained setters.
 */
package com.company.product.services.util.volatiles.integration.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.model.VolatileObject;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Removes a volatile object; the job is the one that created it, null when unknown.
 */
@Data
@Accessors(chain = true)
public class RemoveIntegrationVolatileObjectRequest {

    private VolatileObject volatileObject;
    private Job job;
}
