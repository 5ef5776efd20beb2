package com.company.product.hypervisors.hyperv.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

/**
 * Turns the events the Hyperv plugin reports into product events, as the shared handling does.
 */
@Service("hypervPluginEventIntegration")
public class HypervPluginEventIntegration extends AbstractPluginEventIntegration {
}
