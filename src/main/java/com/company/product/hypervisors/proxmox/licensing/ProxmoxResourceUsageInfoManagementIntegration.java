/*
 * Registers a Proxmox resource-usage integration as a Spring service, taking all behaviour
 * unchanged from its abstract base class.
 */
package com.company.product.hypervisors.proxmox.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

@Service
public class ProxmoxResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
    
}
