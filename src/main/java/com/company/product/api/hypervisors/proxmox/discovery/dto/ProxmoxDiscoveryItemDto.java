/*
 * Proxmox discovery item as read back, adding connection and transporter details to
 * DiscoveryItemDto; unlike the requests, it holds no password.
 */
package com.company.product.api.hypervisors.proxmox.discovery.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class ProxmoxDiscoveryItemDto extends DiscoveryItemDto {

    /**
     * An enum here, while both request types carry type as a String.
     */
    private ApiConstants.PROXMOX_DI_TYPE type;

    private String host;

    private String username;

    private Integer port;

    private Integer sshPort;

    private String temporaryFileLocation;

    private String proxyTransporterVid;
}
