/*
 * Inventory node for a virtual NIC: its identifier, the vid of its network, and whether it can be
 * processed.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualNicNodeDto extends VmwareNodeDto {

    private String nicIdentifier;

    private boolean canBeProcessed;

    private String networkVid;
}
