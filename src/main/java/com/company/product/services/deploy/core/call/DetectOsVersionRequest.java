/*
 * Filled through chained setters. Both the endpoint and the requester start null until they are
 * set.
 */
package com.company.product.services.deploy.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks for the name and version of a host's operating system.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DetectOsVersionRequest {

    private EndpointInfo endpointInfo;
    private RequesterInfo requesterInfo;
}
