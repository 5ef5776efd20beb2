/*
 * Carries the fields for creating a discovery item (name, host, credentials, port and device
 * type), with chained setters so a caller can fill it in one expression.
 */
package com.company.product.hypervisors.nimble.discovery.core.call;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request data object for creating a discovery item
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateHpeNimbleDiscoveryItemRequest {

    private String name;
    private String host;
    private String username;
    private String password;
    /**
     * Boxed, so it can be left null when no port is given.
     */
    private Integer port;
    private HpeNimbleDiscoveryItem.TYPE deviceType;
}
