/*
 * Registers the NAS resource-usage integration as a Spring service; all of its behaviour comes
 * from the shared abstract base, and nothing is overridden here.
 */
package com.company.product.hypervisors.nas.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

@Service
public class NasResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {

}
