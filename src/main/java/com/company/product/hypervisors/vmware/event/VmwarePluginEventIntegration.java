package com.company.product.hypervisors.vmware.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

/**
 * Handles the events of the VMware plugin with the shared behaviour.
 */
@Service
public class VmwarePluginEventIntegration extends AbstractPluginEventIntegration {
}
