/*
 * Lombok generates getters and setters that return this for chaining; the boxed port may stay null
 * when unset.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The address and credentials of the vCloud Director whose vCenters are listed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetVirtualCentersRequest {

    private String host;

    private Integer port;

    private String username;

    private String password;
}
