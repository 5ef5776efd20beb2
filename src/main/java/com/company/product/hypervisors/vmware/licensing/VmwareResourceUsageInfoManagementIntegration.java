package com.company.product.hypervisors.vmware.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Records the license usage of VMware jobs and monitoring in the shared units: VMs, and hosts by
 * their sockets.
 */
@Service
public class VmwareResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
