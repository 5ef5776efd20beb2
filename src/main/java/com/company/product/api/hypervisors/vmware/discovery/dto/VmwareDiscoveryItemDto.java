/*
 * A VMware discovery item: the DiscoveryItemDto fields plus host, username, a boxed port that may
 * be null, and a proxy transporter given by name and by vid. Equality includes the superclass
 * result.
 */
package com.company.product.api.hypervisors.vmware.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class VmwareDiscoveryItemDto extends DiscoveryItemDto {

    private String host;

    private String username;

    private Integer port;

    private String proxyTransporter;

    private String proxyTransporterVid;
}
