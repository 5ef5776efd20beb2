/*
 * Mutable parameter holder for creating a physical discovery item. Lombok generates getters and
 * chainable setters that return this, so all fields can be set in one expression.
 */
package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class CreatePhysicalDiscoveryItemRequest {

    private String name;
    private PhysicalDiscoveryItem.TYPE type;
    private String host;
    /**
     * Boxed types let sshPort and useExistingAgent stay null when unset, which callers can tell
     * apart from 0 or false.
     */
    private Integer sshPort;
    private String username;
    private String password;
    private String credentialVid;
    private String proxyTransporterVid;
    private Boolean useExistingAgent;
}
