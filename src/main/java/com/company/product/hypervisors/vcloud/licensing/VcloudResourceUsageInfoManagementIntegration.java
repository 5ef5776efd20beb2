package com.company.product.hypervisors.vcloud.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Resource usage of the Vcloud items, as the shared handling counts it.
 */
@Service("vcloudResourceUsageInfoManagementIntegration")
public class VcloudResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
