/*
 * Create request whose deviceType is the ApiConstants.HPE_NIMBLE_DEVICE_TYPE enum, unlike the
 * plain string in CreateHpe3ParDiscoveryItemRequestDto. port is 0 when unset.
 */
package com.company.product.api.hypervisors.hpenimble.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateHpeNimbleDiscoveryItemRequestDto {

    private String name;

    private String host;

    private int port;

    private String username;

    private String password;

    private ApiConstants.HPE_NIMBLE_DEVICE_TYPE deviceType;
}
