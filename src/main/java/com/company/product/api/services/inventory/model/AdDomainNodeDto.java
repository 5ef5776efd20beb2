package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of an Active Directory domain.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AdDomainNodeDto extends InventoryNodeImpl {
}
