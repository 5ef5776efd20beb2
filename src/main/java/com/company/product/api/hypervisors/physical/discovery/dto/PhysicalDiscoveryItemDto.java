/*
 * Physical discovery item as read back, adding host, access and transporter details to
 * DiscoveryItemDto.
 */
package com.company.product.api.hypervisors.physical.discovery.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class PhysicalDiscoveryItemDto extends DiscoveryItemDto {

    private String host;

    private String username;

    private String credentialVid;

    private String proxyTransporter;

    /**
     * Boxed here, though the create request uses a primitive int, so it can be null on read.
     */
    private Integer sshPort;

    private ApiConstants.PHYSICAL_DI_TYPE type;

    private Boolean useExistingAgent;

    /**
     * Primitive, so it reads 0 when never set.
     */
    private long sizeKb;

    private String password;

    private String proxyTransporterVid;
}
