/*
 * Nutanix virtual NIC node that ties the NIC to its network through networkVid and carries a
 * canBeProcessed flag.
 */
package com.company.product.api.hypervisors.nutanix.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualNicNode extends InventoryNodeImpl {

    private String nicIdentifier;

    private boolean canBeProcessed;

    private String networkVid;
}
