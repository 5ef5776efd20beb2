/*
 * NAS group node, adding an id and a field named get to the base node fields.
 */
package com.company.product.api.hypervisors.nas.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NasGroupNodeDto extends InventoryNodeImpl {

    private Long id;

    private String get;

    public NasGroupNodeDto() {
    }

    /**
     * Sets both fields; Lombok names the accessors for the field get as getGet and setGet.
     */
    public NasGroupNodeDto(Long id, String get) {
        this.id = id;
        this.get = get;
    }
}
