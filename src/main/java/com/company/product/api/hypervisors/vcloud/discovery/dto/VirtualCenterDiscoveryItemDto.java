/*
 * One vCenter behind a vCloud discovery item, with its own credentials; enabled is boxed, so it
 * can be null as well as true or false.
 */
package com.company.product.api.hypervisors.vcloud.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VirtualCenterDiscoveryItemDto {

    private String host;

    private String instanceUuid;

    private String vcloudUuid;

    private String name;

    private String username;

    private String password;

    private Boolean enabled;
}
