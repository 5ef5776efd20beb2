/*
 * Inventory node that adds one flag to InventoryNodeImpl; Lombok setters return this for chaining,
 * and the primitive's getter is isEnabledTeamsExportApi.
 */
package com.company.product.api.hypervisors.office365.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Office365DiscoveryItemNodeDto extends InventoryNodeImpl {

    private boolean enabledTeamsExportApi;
}
