/*
 * Create request for HypervDiscovery. type is a string, port is 0 when unset, and
 * skipHttpsListenerConfig is boxed, so it may be null.
 */
package com.company.product.api.hypervisors.hyperv.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateHypervDiscoveryItemRequestDto {

    private String name;

    private String type;

    private String host;

    private String username;

    private String password;

    private int port;

    private Boolean skipHttpsListenerConfig;

    private String proxyTransporterVid;
}
