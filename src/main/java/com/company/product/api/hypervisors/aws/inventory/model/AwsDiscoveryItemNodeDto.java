/*
 * Inventory node for an AWS discovery item that adds only an accountType string. The no-argument
 * constructor leaves that string null for the setter to fill.
 */
package com.company.product.api.hypervisors.aws.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AwsDiscoveryItemNodeDto extends InventoryNodeImpl {

    private String accountType;

    public AwsDiscoveryItemNodeDto() {
    }

    public AwsDiscoveryItemNodeDto(String accountType) {
        this.accountType = accountType;
    }
}
