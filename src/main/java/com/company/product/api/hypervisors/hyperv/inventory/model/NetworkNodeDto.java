/*
 * Hyper-V network node, adding only the parent's name; a Nutanix class of the same simple name
 * extends InventoryNodeImpl directly.
 */
package com.company.product.api.hypervisors.hyperv.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NetworkNodeDto extends HypervNodeDto {

    private String parentName;
}
