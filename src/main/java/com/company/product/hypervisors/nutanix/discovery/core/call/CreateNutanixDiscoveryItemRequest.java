/*
 * Connection settings for a Nutanix discovery item, as a Lombok bean whose setters return this for
 * chaining.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;


import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter @Setter
@Accessors(chain=true)
@NoArgsConstructor
public class CreateNutanixDiscoveryItemRequest {
    private String                   name;
    private String                   host;
    private String                   username;
    private String                   password;
    /**
     * Integer, so an unset port is null rather than 0.
     */
    private Integer                  port;
}
