/*
 * The API through which a hypervisor type's usage is recorded.
 * AbstractResourceUsageInfoManagementIntegration supplies a default that forwards both job and
 * monitoring usage to the shared units.
 */
package com.company.product.services.licensing.allocation.integration;

import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.call.AddMonitoringStateRequest;

/**
 * Records the license units that the jobs and the monitoring of one hypervisor type use.
 */
public interface ResourceUsageInfoManagementIntegration {

    void addJobResourceUsage(AddJobStateRequest request);

    void addMonitoringResourceUsage(AddMonitoringStateRequest request);
}
