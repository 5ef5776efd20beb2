/*
 * Inventory node for a virtual datacenter that adds only hwVersion, a boxed Long that stays null
 * until it is set.
 */
package com.company.product.api.hypervisors.vcloud.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualDatacenterNodeDto extends InventoryNodeImpl {

    private Long hwVersion;
}
