/*
 * Adds to the create fields the existing discovery item being edited and a boxed confirmed flag,
 * which stays null unless the caller sets it.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateOracleRmanDiscoveryItemRequest extends CreateOracleRmanDiscoveryItemRequest {

	private OracleRmanDiscoveryItem discoveryItem;
	private Boolean confirmed;

}
