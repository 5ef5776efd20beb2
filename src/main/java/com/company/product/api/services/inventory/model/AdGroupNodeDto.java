/*
 * Adds one flag to the common node fields; it is a primitive, so it defaults to false.
 */
package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of an Active Directory group; disabledByParent tells that its domain or an
 * ancestor group is disabled.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AdGroupNodeDto extends InventoryNodeImpl {

    private boolean disabledByParent;
}
