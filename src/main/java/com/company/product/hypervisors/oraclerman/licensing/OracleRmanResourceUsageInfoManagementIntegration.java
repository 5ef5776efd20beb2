/*
 * Feeds job license accounting: the used items of a job state request are recorded against the job
 * as Oracle database usage.
 */
package com.company.product.hypervisors.oraclerman.licensing;

import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Records the license usage of a job: the databases that the job protects count as Oracle databases.
 */
@Service
public class OracleRmanResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {

    @Override
    public void addJobResourceUsage(AddJobStateRequest addJobStateRequest) {
        // A request with no used-items list records nothing; an empty list is still passed on.
        if (addJobStateRequest.getUsedItems() != null) {
            licensedUnitsManagementService.addOracleDatabaseUsage(addJobStateRequest.getJobId(), addJobStateRequest.getUsedItems());
        }
    }
}
