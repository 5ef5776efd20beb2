/*
 * Inventory node grouping Oracle RMAN databases, carrying a numeric id and a string field named
 * get.
 */
package com.company.product.api.hypervisors.oraclerman.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDatabaseGroupNodeDto extends InventoryNodeImpl {

    private Long id;

    /**
     * Lombok turns this field name into the accessors getGet and setGet.
     */
    private String get;

    public OracleRmanDatabaseGroupNodeDto() {
    }

    public OracleRmanDatabaseGroupNodeDto(Long id, String get) {
        this.id = id;
        this.get = get;
    }
}
