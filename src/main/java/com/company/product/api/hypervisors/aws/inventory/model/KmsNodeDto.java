/*
 * Inventory node that carries a transporter flag, false by default, and an account type string.
 * RegionNodeDto declares the same two fields.
 */
package com.company.product.api.hypervisors.aws.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class KmsNodeDto extends InventoryNodeImpl {

    private boolean hasTransporter;

    private String accountType;
}
