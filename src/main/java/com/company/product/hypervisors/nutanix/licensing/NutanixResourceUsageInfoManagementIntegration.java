package com.company.product.hypervisors.nutanix.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Resource usage of the Nutanix items, as the shared handling counts it.
 */
@Service("nutanixResourceUsageInfoManagementIntegration")
public class NutanixResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
