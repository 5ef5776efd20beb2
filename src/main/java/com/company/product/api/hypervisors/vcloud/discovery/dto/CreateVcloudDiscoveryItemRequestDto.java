/*
 * Holds the connection details for a new vCloud discovery item plus the vCenter entries behind it.
 */
package com.company.product.api.hypervisors.vcloud.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateVcloudDiscoveryItemRequestDto {

    private String name;

    private String host;

    private String username;

    private String password;

    /**
     * Primitive int, so a port that is never set reads 0.
     */
    private int port;

    private List<VirtualCenterDiscoveryItemDto> virtualCenterDtos;
}
