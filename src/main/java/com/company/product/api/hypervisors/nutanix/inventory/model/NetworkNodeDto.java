/*
 * Nutanix network node holding the parent's name; unlike the Hyper-V class of the same name, it
 * extends InventoryNodeImpl directly.
 */
package com.company.product.api.hypervisors.nutanix.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NetworkNodeDto extends InventoryNodeImpl {

    private String parentName;
}
