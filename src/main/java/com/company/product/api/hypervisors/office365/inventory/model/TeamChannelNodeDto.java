/*
 * Inventory node for a single Teams channel holding only its guid; TeamExtendedNodeInfo.channels
 * lists these.
 */
package com.company.product.api.hypervisors.office365.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TeamChannelNodeDto extends InventoryNodeImpl {

    private String guid;

    public TeamChannelNodeDto() {
    }

    /**
     * Leaves the inherited node fields, such as the name, unset.
     */
    public TeamChannelNodeDto(String guid) {
        this.guid = guid;
    }
}
