/*
 * Connection context for an incoming request: the tenant UUID known for the connection, the
 * sending host and the connection identifier.
 */
package com.company.product.services.multitenancy.socket.receive.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RequestInfo {
    private String tenantUuid;
    private String sourceHost;
    private String connectionIdentifier;
}
