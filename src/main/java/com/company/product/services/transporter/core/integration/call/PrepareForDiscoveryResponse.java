package com.company.product.services.transporter.core.integration.call;

/**
 * What readying a transporter for discovery did, so a failed discovery can undo it; the kinds of
 * transporter that change something (a VM they powered on) extend it.
 */
public class PrepareForDiscoveryResponse {
}
