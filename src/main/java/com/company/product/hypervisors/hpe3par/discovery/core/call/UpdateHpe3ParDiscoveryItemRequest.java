/*
 * Update request reusing every create field and adding the target item; Lombok generates chained
 * accessors, so setDiscoveryItem returns the request itself.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.call;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateHpe3ParDiscoveryItemRequest extends CreateHpe3ParDiscoveryItemRequest {

    /**
     * The item to change, alongside the inherited create fields.
     */
    private Hpe3ParDiscoveryItem discoveryItem;
}
