/*
 * Physical machine group node with a numeric id and a string field named get.
 */
package com.company.product.api.hypervisors.physical.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalMachineGroupNodeDto extends PhysicalNodeDto {

    private Long id;

    /**
     * Lombok derives getGet and setGet from this field name.
     */
    private String get;

    public PhysicalMachineGroupNodeDto() {
    }

    public PhysicalMachineGroupNodeDto(Long id, String get) {
        this.id = id;
        this.get = get;
    }
}
