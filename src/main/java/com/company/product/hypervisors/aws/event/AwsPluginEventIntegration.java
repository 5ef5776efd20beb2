package com.company.product.hypervisors.aws.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

/**
 * Turns the events the AWS plugin reports during a job into the product's events; AWS adds
 * nothing to the shared handling.
 */
@Service
public class AwsPluginEventIntegration extends AbstractPluginEventIntegration {
}
