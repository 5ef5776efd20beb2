/*
 * Inventory node for a network interface that holds its id, a network vid and a processing flag.
 * The one-argument constructor sets only the id, leaving canBeProcessed false and networkVid null.
 */
package com.company.product.api.hypervisors.aws.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NetworkInterfaceNodeDto extends InventoryNodeImpl {

    private boolean canBeProcessed;

    private String networkVid;

    private String networkInterfaceId;

    public NetworkInterfaceNodeDto() {
    }

    public NetworkInterfaceNodeDto(String networkInterfaceId) {
        this.networkInterfaceId = networkInterfaceId;
    }
}
