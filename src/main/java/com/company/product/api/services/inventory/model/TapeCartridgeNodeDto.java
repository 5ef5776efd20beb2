/*
 * Adds an item count to the common node fields; @AllArgsConstructor takes just that int, which
 * defaults to 0.
 */
package com.company.product.api.services.inventory.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a tape cartridge.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class TapeCartridgeNodeDto extends InventoryNodeImpl {

    private int itemCount;
}
