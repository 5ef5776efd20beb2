/*
 * Holds the editable fields of a discovery item identified by vid, with chained setters; unlike
 * the create request it carries no device type.
 */
package com.company.product.hypervisors.nimble.discovery.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request data object for updating discovery item
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateHpeNimbleDiscoveryItemRequest {
    private String vid;
    private String name;
    private String host;
    private String username;
    private String password;
    private Integer port;
}
