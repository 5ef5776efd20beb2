/*
 * Carries one message received from a peer together with its RequestInfo; both fields are final
 * and are set only by the all-arguments constructor.
 */
package com.company.product.services.multitenancy.socket.receive.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A message that a remote tenant (or the MSP) sent, with where it came from.
 */
@Getter
@ToString
@AllArgsConstructor
public class ProcessMessageRequest {
    private final RequestInfo requestInfo;
    /**
     * The parameters of the remote call, as the peer sent them.
     */
    private final Object message;
}
