/*
 * Holds a host's coreCount, boxed so that null is possible; @Data supplies accessors, equals,
 * hashCode and toString.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class EsxHostExtendedNodeInfo {

    private Integer coreCount;

    public EsxHostExtendedNodeInfo() {
    }

    public EsxHostExtendedNodeInfo(Integer coreCount) {
        this.coreCount = coreCount;
    }
}
