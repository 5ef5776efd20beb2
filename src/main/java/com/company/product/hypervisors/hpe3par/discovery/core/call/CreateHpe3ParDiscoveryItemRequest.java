/*
 * Chainable request carrying the name, host, credentials, port and device type for creating an HPE
 * 3PAR discovery item.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.call;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateHpe3ParDiscoveryItemRequest {

    private String name;

    private String host;

    private String username;

    private String password;

    private Integer port;

    private Hpe3ParDiscoveryItem.TYPE deviceType;
}
