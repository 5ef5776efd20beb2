/*
 * Extends the generic prepare-for-discovery response with one chain-settable flag telling whether
 * the preparation had to power the EC2 instance on.
 */
package com.company.product.hypervisors.aws.transporter.core.integration.call;

import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryResponse;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether readying the transporter for discovery started its EC2 instance, so a failed discovery
 * stops it again.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PrepareForDiscoveryAwsResponse extends PrepareForDiscoveryResponse {
    /**
     * False unless set.
     */
    private boolean poweredOn;
}
