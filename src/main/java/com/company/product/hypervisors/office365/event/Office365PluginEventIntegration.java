package com.company.product.hypervisors.office365.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

/**
 * Handles the events of the Microsoft 365 plugin with the shared behaviour.
 */
@Service
public class Office365PluginEventIntegration extends AbstractPluginEventIntegration {
}
