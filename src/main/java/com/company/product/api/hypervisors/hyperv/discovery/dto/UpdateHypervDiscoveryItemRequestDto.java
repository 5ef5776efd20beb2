/*
 * Request body for changing a Hyper-V discovery item, which vid picks out; chained Lombok setters
 * let callers build it in one expression.
 */
package com.company.product.api.hypervisors.hyperv.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UpdateHypervDiscoveryItemRequestDto {

    private String vid;

    private String password;

    private Boolean allowRepositoryManagementCapability;

    private Boolean allowVmwarevSphereCapability;

    private Boolean confirmed;

    private String name;

    private String host;

    private String username;

    /**
     * Unlike the Boolean fields, which stay null when unset, this primitive defaults to 0.
     */
    private int port;

    private Boolean skipHttpsListenerConfig;

    private String proxyTransporterVid;

    private String type;
}
