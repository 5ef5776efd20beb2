package com.company.product.hypervisors.office365.licensing;

import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Records the license usage of a job: the users whose mailboxes, OneDrives, sites and teams the job protects count as Microsoft 365 users.
 */
@Service
public class Office365ResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {

    @Override
    public void addJobResourceUsage(AddJobStateRequest addJobStateRequest) {
        if (addJobStateRequest.getUsedItems() != null) {
            licensedUnitsManagementService.addOffice365UserUsage(addJobStateRequest.getJobId(), addJobStateRequest.getUsedItems());
        }
    }
}
