/*
 * Holds a name and endpoint, with chained setters that each return this request.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ConnectRequest {
    private String name;
    private String endpoint;
}
