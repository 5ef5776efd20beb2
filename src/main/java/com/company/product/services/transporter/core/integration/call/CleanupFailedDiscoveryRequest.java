/*
 * Chained Lombok getters and setters pair a transporter with the PrepareForDiscoveryResponse that
 * its preparation returned.
 */
package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Undoes what readying the transporter for a discovery that failed did.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CleanupFailedDiscoveryRequest {

    private TransporterHost transporterHost;
    /**
     * The preparation's own record of what it changed; it may be a subtype.
     */
    private PrepareForDiscoveryResponse response;
}
