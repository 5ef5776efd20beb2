/*
 * Inventory node for a VPC that holds its id and CIDR block. Both are set by the two-argument
 * constructor; the no-argument constructor leaves them null.
 */
package com.company.product.api.hypervisors.aws.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VpcNodeDto extends InventoryNodeImpl {

    private String vpcId;

    private String cidrBlock;

    public VpcNodeDto() {
    }

    public VpcNodeDto(String vpcId, String cidrBlock) {
        this.vpcId = vpcId;
        this.cidrBlock = cidrBlock;
    }
}
