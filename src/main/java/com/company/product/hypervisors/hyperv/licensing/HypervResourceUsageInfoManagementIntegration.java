package com.company.product.hypervisors.hyperv.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Resource usage of the Hyperv items, as the shared handling counts it.
 */
@Service("hypervResourceUsageInfoManagementIntegration")
public class HypervResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
