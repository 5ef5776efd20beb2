/*
 * Inventory node for a subnet with its id, CIDR block, availability zone id and a parent name. The
 * three-argument constructor leaves parentName null, so it must be set separately.
 */
package com.company.product.api.hypervisors.aws.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SubnetNodeDto extends InventoryNodeImpl {

    private String parentName;

    private String subnetId;

    private String cidrBlock;

    private String availabilityZoneId;

    public SubnetNodeDto() {
    }

    public SubnetNodeDto(String subnetId, String cidrBlock, String availabilityZoneId) {
        this.subnetId = subnetId;
        this.cidrBlock = cidrBlock;
        this.availabilityZoneId = availabilityZoneId;
    }
}
