/*
 * Proxmox host inventory node: version, hardware version, licensing identifier, socket count,
 * transporter and memory, with the core count kept apart in extended info.
 */
package com.company.product.api.hypervisors.proxmox.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxHostNodeDto extends InventoryNodeImpl {

    private ProxmoxHostExtendedNodeInfo extendedInfo;

    private String version;

    private Long hwVersion;

    private String licensedUnitIdentifier;

    /**
     * Sockets are stored here, while the core count is stored in ProxmoxHostExtendedNodeInfo.
     */
    private Integer socketCount;

    private String transporterVid;

    private Long memorySize;

    public ProxmoxHostNodeDto() {
    }

    /**
     * Leaves extendedInfo and the inherited name unset.
     */
    public ProxmoxHostNodeDto(String version, Long hwVersion, String licensedUnitIdentifier, Integer socketCount, String transporterVid, Long memorySize) {
        this.version = version;
        this.hwVersion = hwVersion;
        this.licensedUnitIdentifier = licensedUnitIdentifier;
        this.socketCount = socketCount;
        this.transporterVid = transporterVid;
        this.memorySize = memorySize;
    }
}
