/*
 * Extra Hyper-V host details kept apart from the host node, currently only the core count.
 */
package com.company.product.api.hypervisors.hyperv.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class HypervHostExtendedNodeInfo {

    /**
     * Integer rather than int, so it can be null, which the primitive coreCount of the Nutanix
     * counterpart cannot.
     */
    private Integer coreCount;

    public HypervHostExtendedNodeInfo() {
    }

    public HypervHostExtendedNodeInfo(Integer coreCount) {
        this.coreCount = coreCount;
    }
}
