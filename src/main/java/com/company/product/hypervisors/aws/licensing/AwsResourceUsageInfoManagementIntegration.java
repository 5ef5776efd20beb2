package com.company.product.hypervisors.aws.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * The resource usage of AWS items is kept by the shared rules.
 */
@Service
public class AwsResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
