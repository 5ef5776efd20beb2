/*
 * Update request keyed by vid with a name and connection settings. port is 0 when unset, and there
 * is no deviceType.
 */
package com.company.product.api.hypervisors.hpenimble.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UpdateHpeNimbleDiscoveryItemRequestDto {

    private String host;

    private int port;

    private String username;

    private String password;

    private String vid;

    private String name;
}
