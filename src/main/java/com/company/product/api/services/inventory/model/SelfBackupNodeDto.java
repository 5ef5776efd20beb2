package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of the self backup.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SelfBackupNodeDto extends InventoryNodeImpl {
}
