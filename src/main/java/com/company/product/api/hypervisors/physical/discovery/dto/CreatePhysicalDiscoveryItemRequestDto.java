/*
 * Request for creating a physical discovery item; UpdatePhysicalDiscoveryItemRequestDto extends
 * it.
 */
package com.company.product.api.hypervisors.physical.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreatePhysicalDiscoveryItemRequestDto {

    private String host;

    private String name;

    /**
     * A plain String here, while PhysicalDiscoveryItemDto holds the type as
     * ApiConstants.PHYSICAL_DI_TYPE.
     */
    private String type;

    /**
     * Primitive, so an omitted port reads 0.
     */
    private int sshPort;

    private String username;

    private String password;

    private String credentialVid;

    private String proxyTransporterVid;

    private Boolean useExistingAgent;
}
