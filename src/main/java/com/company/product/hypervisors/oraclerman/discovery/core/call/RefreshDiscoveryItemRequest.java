/*
 * Requests a refresh of one Oracle RMAN discovery item. The integration fills the inherited fields
 * by copying the generic RefreshRequest, then sets the item.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

	private OracleRmanDiscoveryItem discoveryItem;
}
