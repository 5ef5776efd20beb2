/*
 * Hyper-V virtual NIC node, linking the NIC to its network through networkVid and carrying a
 * canBeProcessed flag.
 */
package com.company.product.api.hypervisors.hyperv.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualNicNode extends HypervNodeDto {

    private String nicIdentifier;

    private boolean canBeProcessed;

    private String networkVid;
}
