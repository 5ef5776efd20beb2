/*
 * Describes how one host can be reached from a transporter, as reported by probeHosts.
 */
package com.company.product.api.plugin.features.transporter.model;

/**
 * Whether a transporter reaches a host, at which address, and how well suited it is for the host
 * (a higher fitness is better).
 */
public interface AvailabilityInfo {

    boolean isAvailable();

    String getAddress();

    /**
     * Boxed, so an implementation may return null.
     */
    Float getFitness();
}
