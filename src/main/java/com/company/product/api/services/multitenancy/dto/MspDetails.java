/*
 * Holds the MSP's identity and contact details. listeningPort is an Integer, so it is null when
 * unset, unlike the -1 default in CheckRemoteTenantAuthorizationResponseDto.
 */
package com.company.product.api.services.multitenancy.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The MSP as a connected standalone instance stores it.
 */
@Data
@Accessors(chain = true)
public class MspDetails {

    private String name;

    private String uuid;

    private String stUuid;

    private Integer listeningPort;

    private String contactEmail;

    private String contactPhone;

    private String website;
}
