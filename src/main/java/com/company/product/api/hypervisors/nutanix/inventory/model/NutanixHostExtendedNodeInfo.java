/*
 * Extra Nutanix host details, currently only the core count, a primitive int that defaults to 0.
 */
package com.company.product.api.hypervisors.nutanix.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class NutanixHostExtendedNodeInfo {

    private int coreCount;

    public NutanixHostExtendedNodeInfo() {
    }

    public NutanixHostExtendedNodeInfo(int coreCount) {
        this.coreCount = coreCount;
    }
}
