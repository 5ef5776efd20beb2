package com.company.product.api.hypervisors.office365.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TeamChannelNodeDto extends InventoryNodeImpl {

    private Void guid;

    public TeamChannelNodeDto() {
    }

    public TeamChannelNodeDto(Void guid) {
        this.guid = guid;
    }
}
