package com.company.product.api.hypervisors.physical.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UpdatePhysicalDiscoveryItemRequestDto {

    private String vid;

    private String password;

    private String host;

    private Boolean confirmed;

    private String name;

    private int sshPort;

    private String type;

    private String username;

    private String proxyTransporterVid;

    private String credentialVid;

    private Boolean useExistingAgent;
}
