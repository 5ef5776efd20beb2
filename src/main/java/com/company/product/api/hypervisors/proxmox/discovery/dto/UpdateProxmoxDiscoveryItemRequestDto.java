/*
 * Update request repeating the create fields plus vid, confirmed and two capability flags; it
 * stands alone rather than extending the create request.
 */
package com.company.product.api.hypervisors.proxmox.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UpdateProxmoxDiscoveryItemRequestDto {

    private String vid;

    private String password;

    private Boolean allowRepositoryManagementCapability;

    private Boolean allowVmwarevSphereCapability;

    private Boolean confirmed;

    private String name;

    private String host;

    private String username;

    /**
     * Primitive ports read 0 when omitted, so 0 cannot be told apart from unset.
     */
    private int port;

    private int sshPort;

    private String temporaryFileLocation;

    private String proxyTransporterVid;

    private String type;
}
