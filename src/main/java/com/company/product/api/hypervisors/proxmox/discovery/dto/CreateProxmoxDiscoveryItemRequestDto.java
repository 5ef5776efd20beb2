/*
 * Request for ProxmoxDiscovery.create carrying connection, credential, file location and
 * transporter settings.
 */
package com.company.product.api.hypervisors.proxmox.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateProxmoxDiscoveryItemRequestDto {

    private String name;

    private String type;

    private String host;

    private String username;

    private String password;

    /**
     * Both ports are primitive ints, so an omitted port reads 0.
     */
    private int port;

    private int sshPort;

    private String temporaryFileLocation;

    private String proxyTransporterVid;
}
