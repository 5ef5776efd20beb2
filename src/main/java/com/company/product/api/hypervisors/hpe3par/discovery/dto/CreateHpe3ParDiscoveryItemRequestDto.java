/*
 * Create request for Hpe3ParDiscovery. port is a primitive int, so it is 0 unless set, and
 * deviceType is a plain string.
 */
package com.company.product.api.hypervisors.hpe3par.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateHpe3ParDiscoveryItemRequestDto {

    private String host;

    private String name;

    private int port;

    private String username;

    private String password;

    private String deviceType;
}
