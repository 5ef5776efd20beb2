/*
 * Carries the fields for creating a discovery item: name, host, username, password, protocol and
 * port. Lombok generates chained accessors, so each setter returns the request itself.
 */
package com.company.product.hypervisors.netapp.discovery.core.call;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class CreateNetAppDiscoveryItemRequest {
    private String name;
    private String host;
    private String username;
    private String password;
    private NetAppDiscoveryItem.PROTOCOL_TYPE protocolType;
    private Integer port;
}
