/*
 * Carries the stored MSP endpoint, user name and contact details of a standalone instance, plus
 * its connection state.
 */
package com.company.product.api.services.msp.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The stored MSP of a standalone instance, without its password.
 */
@Data
@Accessors(chain = true)
public class MspInfoDto {

    /**
     * Host and port match those of MspConnectRequest, which also carries the password.
     */
    private String host;

    private Integer port;

    private String username;

    private String contactEmail;

    private String contactPhone;

    private String website;

    /**
     * Null when there is no connection to the MSP.
     */
    private Boolean connected;
}
