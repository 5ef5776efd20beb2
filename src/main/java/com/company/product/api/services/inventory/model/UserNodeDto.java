package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a user.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UserNodeDto extends InventoryNodeImpl {
}
