package com.company.product.hypervisors.nas.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

/**
 * Plugin events of NAS jobs, with the default texts and links.
 */
@Service
public class NasPluginEventIntegration extends AbstractPluginEventIntegration {
}
