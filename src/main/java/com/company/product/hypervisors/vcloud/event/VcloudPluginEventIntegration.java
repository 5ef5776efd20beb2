package com.company.product.hypervisors.vcloud.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

/**
 * Turns the events the Vcloud plugin reports into product events, as the shared handling does.
 */
@Service("vcloudPluginEventIntegration")
public class VcloudPluginEventIntegration extends AbstractPluginEventIntegration {
}
