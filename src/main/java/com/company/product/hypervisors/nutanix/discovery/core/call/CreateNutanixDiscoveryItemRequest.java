package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter @Setter
@Accessors(chain=true)
@NoArgsConstructor
public class CreateNutanixDiscoveryItemRequest {
    private String                   name;
    private NutanixDiscoveryItem.TYPE type;
    private String                   host;
    private String                   username;
    private String                   password;
    private Integer                  port;
    private Integer                  sshPort;
    private String                   temporaryFileLocation;
    private String                   proxyTransporterVid;
}
