/*
 * Adds the discovery item being updated to the create request's fields, so the new values travel
 * with the existing item.
 */
package com.company.product.hypervisors.netapp.discovery.core.call;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class UpdateNetAppDiscoveryItemRequest extends CreateNetAppDiscoveryItemRequest{
    private NetAppDiscoveryItem discoveryItem;

}
