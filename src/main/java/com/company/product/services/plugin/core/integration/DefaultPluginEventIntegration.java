package com.company.product.services.plugin.core.integration;

import org.springframework.stereotype.Service;

/**
 * The plugin event integration of the items that belong to no hypervisor type (HvType.NONE in
 * IntegrationLocatorService), with the common conversion of plugin events.
 */
@Service
public class DefaultPluginEventIntegration extends AbstractPluginEventIntegration {
}
