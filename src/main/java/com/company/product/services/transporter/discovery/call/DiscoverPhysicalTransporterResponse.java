/*
 * Mutable result with chained Lombok accessors; any field not set stays null, the result included.
 */
package com.company.product.services.transporter.discovery.call;

import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What probing a transporter found: the outcome, the transporter that already has the same
 * identity (for a duplicate) and the certificate it presented.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverPhysicalTransporterResponse {

    /**
     * Outcome taken from the DISCOVER_RESULT enum of TransporterDiscoveryService.
     */
    private TransporterDiscoveryService.DISCOVER_RESULT result;
    private TransporterHost existingTransporter;
    /**
     * The certificate as presented, held as a standard X509Certificate.
     */
    private X509Certificate certificate;
}
