package com.company.product.api.hypervisors.vcloud.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VirtualCenterDiscoveryItemDto {

    private String password;

    private String instanceUuid;

    private String username;

    private String name;

    private String vcloudUuid;

    private String host;

    private Boolean enabled;
}
