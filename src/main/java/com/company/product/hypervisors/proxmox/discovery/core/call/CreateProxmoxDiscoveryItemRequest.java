package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Lombok-generated chained setters here return CreateProxmoxDiscoveryItemRequest even when called
 * on a subclass instance.
 */
@Getter @Setter
@Accessors(chain=true)
@NoArgsConstructor
public class CreateProxmoxDiscoveryItemRequest {
    private String                   name;
    private ProxmoxDiscoveryItem.TYPE type;
    private String                   host;
    private String                   username;
    private String                   password;
    /**
     * Both ports are boxed Integers, so they stay null when the caller never sets them.
     */
    private Integer                  port;
    private Integer                  sshPort;
    private String                   temporaryFileLocation;
    private String                   proxyTransporterVid;
}
