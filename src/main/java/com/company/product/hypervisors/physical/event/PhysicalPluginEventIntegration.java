package com.company.product.hypervisors.physical.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

/**
 * Handles the events of the physical machine plugin with the shared behaviour.
 */
@Service
public class PhysicalPluginEventIntegration extends AbstractPluginEventIntegration {
}
