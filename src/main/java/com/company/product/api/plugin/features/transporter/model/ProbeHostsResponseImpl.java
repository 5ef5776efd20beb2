/*
 * Implements ProbeHostsResponse by holding the two values in final fields.
 */
package com.company.product.api.plugin.features.transporter.model;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class ProbeHostsResponseImpl implements ProbeHostsResponse {

    /**
     * Lombok names the getter for this boolean isTransporterAvailable, which matches what the
     * interface asks for.
     */
    private final boolean transporterAvailable;
    private final Map<String, AvailabilityInfo> availabilityInfo;

    public ProbeHostsResponseImpl(boolean transporterAvailable, Map<String, AvailabilityInfo> availabilityInfo) {
        this.transporterAvailable = transporterAvailable;
        // Keeps the caller's map itself, so later changes to that map show through
        // getAvailabilityInfo.
        this.availabilityInfo = availabilityInfo;
    }
}
