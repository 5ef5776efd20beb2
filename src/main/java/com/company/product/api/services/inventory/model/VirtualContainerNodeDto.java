package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a virtual container of a job.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VirtualContainerNodeDto extends InventoryNodeImpl {
}
