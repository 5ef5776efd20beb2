/*
 * Answers probeHosts for one transporter.
 */
package com.company.product.api.plugin.features.transporter.model;

import java.util.Map;

/**
 * Result of probing a set of hosts from one transporter: whether the transporter itself answered,
 * and the availability of each host, keyed by host.
 */
public interface ProbeHostsResponse {

    boolean isTransporterAvailable();

    /**
     * Keys are host strings; each entry says whether a host was reached, and at which address.
     */
    Map<String, AvailabilityInfo> getAvailabilityInfo();
}
