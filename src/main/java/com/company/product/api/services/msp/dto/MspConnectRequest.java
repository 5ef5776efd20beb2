/*
 * Carries the host, port and credentials for connecting a standalone instance to its MSP.
 */
package com.company.product.api.services.msp.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Endpoint and credentials of the MSP that a standalone instance connects to.
 */
@Data
@Accessors(chain = true)
public class MspConnectRequest {

    private String host;

    /**
     * Boxed Integer, so the port can be left null.
     */
    private Integer port;

    private String username;

    /**
     * "$FAKE_PASSWORD$" keeps the stored password when the endpoint is the stored one.
     */
    private String password;
}
