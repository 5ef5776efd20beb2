/*
 * A vCloud discovery item as read back: the DiscoveryItemDto fields plus connection details, its
 * vCenters, and the org, vdc and vapp counts. Equality also includes the DiscoveryItemDto result.
 */
package com.company.product.api.hypervisors.vcloud.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class VcloudDiscoveryItemDto extends DiscoveryItemDto {

    private String host;

    private String username;

    private String password;

    private int port;

    private List<VirtualCenterDiscoveryItemDto> virtualCenterDtos;

    private int orgCount;

    private int vdcCount;

    private int vappCount;
}
