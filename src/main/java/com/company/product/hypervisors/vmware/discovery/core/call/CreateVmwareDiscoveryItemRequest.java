/*
 * Holds the fields needed to add a discovery item, with Lombok getters and chained setters;
 * UpdateVmwareDiscoveryItemRequest reuses all of them for new values.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The connection parameters of a vCenter or ESXi host to add: its display name, address, port,
 * the user to log in with and the transporter to reach it through, if any.
 */
@Getter @Setter
@Accessors(chain=true)
@NoArgsConstructor
public class CreateVmwareDiscoveryItemRequest {
    private String  name;
    private String  host;
    /**
     * An Integer, so an unset port stays null rather than becoming zero.
     */
    private Integer port;
    private String  username;
    private String  password;
    private String  proxyTransporterVid;
}
