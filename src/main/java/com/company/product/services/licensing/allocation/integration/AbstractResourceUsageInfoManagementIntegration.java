/*
 * Forwards usage requests to LicensedUnitsManagementService. Job usage is keyed by job id and job
 * type, and monitoring usage by tenant id. Each method forwards up to two kinds of usage and skips
 * any list the request leaves null. A request may therefore carry only items or only hosts.
 * Subclasses override a method to count items differently.
 */
package com.company.product.services.licensing.allocation.integration;

import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.call.AddMonitoringStateRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * Records usage in the shared units: a job's items count as VMs and its hosts by their sockets;
 * the monitored VMs and their hosts count for the tenant's monitoring. Hypervisors whose items
 * count in other units override this.
 */
public abstract class AbstractResourceUsageInfoManagementIntegration implements ResourceUsageInfoManagementIntegration {

    @Autowired
    @Lazy
    protected LicensedUnitsManagementService licensedUnitsManagementService;

    @Override
    public void addJobResourceUsage(AddJobStateRequest request) {
        // A null list is skipped instead of being recorded as zero usage. An empty list is still
        // passed on to the service.
        if (request.getUsedItems() != null) {
            licensedUnitsManagementService.addSharedVmUsage(request.getJobId(), request.getUsedItems(), request.getJobType());
        }
        if (request.getUsedHosts() != null) {
            licensedUnitsManagementService.addHostUsage(request.getJobId(), request.getUsedHosts(), request.getJobType());
        }
    }

    @Override
    public void addMonitoringResourceUsage(AddMonitoringStateRequest request) {
        // The same null rule applies here: a request with only hosts records only host usage for
        // the tenant.
        if (request.getUsedVmItems() != null) {
            licensedUnitsManagementService.addMonitoredVmItemsUsage(request.getTenantId(), request.getUsedVmItems());
        }
        if (request.getUsedHosts() != null) {
            licensedUnitsManagementService.addMonitoringHostUsage(request.getTenantId(), request.getUsedHosts());
        }
    }
}
