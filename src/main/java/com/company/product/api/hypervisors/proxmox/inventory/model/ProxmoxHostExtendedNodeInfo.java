/*
 * Extra host data holding a core count; because explicit constructors are present, Lombok's @Data
 * adds no constructor of its own.
 */
package com.company.product.api.hypervisors.proxmox.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ProxmoxHostExtendedNodeInfo {

    private Integer coreCount;

    public ProxmoxHostExtendedNodeInfo() {
    }

    public ProxmoxHostExtendedNodeInfo(Integer coreCount) {
        this.coreCount = coreCount;
    }
}
