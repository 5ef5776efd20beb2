/*
 * Inventory node for a network, adding the names of its parent and its switch.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NetworkNodeDto extends VmwareNodeDto {

    private String parentName;

    private String switchName;

    public NetworkNodeDto() {
    }

    /**
     * Sets only switchName; parentName stays null until setParentName is called.
     */
    public NetworkNodeDto(String switchName) {
        this.switchName = switchName;
    }
}
