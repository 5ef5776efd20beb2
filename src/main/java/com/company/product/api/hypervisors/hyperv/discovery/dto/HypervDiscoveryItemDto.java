/*
 * Extends DiscoveryItemDto with type, host, user name, port, an HTTPS listener flag and proxy
 * transporter fields. Equality includes the inherited fields.
 */
package com.company.product.api.hypervisors.hyperv.discovery.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class HypervDiscoveryItemDto extends DiscoveryItemDto {

    private ApiConstants.HYPERV_DI_TYPE type;

    private String host;

    private String username;

    private Integer port;

    private Boolean skipHttpsListenerConfig;

    private String proxyTransporterVid;

    /**
     * Held beside proxyTransporterVid; this class never derives either field from the other.
     */
    private String proxyTransporter;
}
