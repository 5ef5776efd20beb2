package com.company.product.hypervisors.nutanix.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

/**
 * Turns the events the Nutanix plugin reports into product events, as the shared handling does.
 */
@Service("nutanixPluginEventIntegration")
public class NutanixPluginEventIntegration extends AbstractPluginEventIntegration {
}
