package com.company.product.services.multitenancy.socket.receive.dto;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Asks the peer of an MSP connection whether it is still there; carries nothing.
 */
@ToString
@NoArgsConstructor
public class PingRequest {
}
