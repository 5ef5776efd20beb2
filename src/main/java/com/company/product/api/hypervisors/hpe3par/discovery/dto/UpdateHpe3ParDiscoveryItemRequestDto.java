/*
 * Update request keyed by vid. Unlike the create request it has no deviceType, and port is 0 when
 * unset.
 */
package com.company.product.api.hypervisors.hpe3par.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UpdateHpe3ParDiscoveryItemRequestDto {

    private String vid;

    private String password;

    private String host;

    private String name;

    private int port;

    private String username;
}
