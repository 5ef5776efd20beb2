/*
 * Adds a transporter vid and an item count to the common node fields; @AllArgsConstructor takes
 * them in that order, and the count defaults to 0.
 */
package com.company.product.api.services.inventory.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a standalone tape drive and the vid of the transporter it is assigned to.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class TapeStandaloneDriveNodeDto extends InventoryNodeImpl {

    private String transporterVid;
    private int itemCount;
}
