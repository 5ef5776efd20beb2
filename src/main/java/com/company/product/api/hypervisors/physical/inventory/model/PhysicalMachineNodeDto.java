/*
 * Inventory node for a physical machine: OS details, memory, platform and cluster flags and
 * transporter references, plus extended info with disks and a proxy transporter node info.
 */
package com.company.product.api.hypervisors.physical.inventory.model;

import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalMachineNodeDto extends PhysicalNodeDto {

    private PhysicalMachineExtendedNodeInfo extendedInfo;

    private ProxyTransporterNodeInfo proxyTransporterNodeInfo;

    private String osName;

    private String osVersion;

    /**
     * PhysicalMachineExtendedNodeInfo also has a memorySize, and nothing here keeps the two in
     * step.
     */
    private Long memorySize;

    private Set<String> lids;

    /**
     * Lombok names the boolean getters isWindowsPlatform, isPhysicalWorkstation and
     * isHasClusterDisk.
     */
    private boolean windowsPlatform;

    private boolean physicalWorkstation;

    private String osType;

    private String transporterVid;

    private boolean hasClusterDisk;

    /**
     * Because the field name starts with get, Lombok generates getGetProxyTransporterVid and
     * setGetProxyTransporterVid.
     */
    private String getProxyTransporterVid;

    public PhysicalMachineNodeDto() {
    }

    /**
     * Leaves extendedInfo, proxyTransporterNodeInfo and the inherited name unset.
     */
    public PhysicalMachineNodeDto(String osName, String osVersion, Long memorySize, Set<String> lids, boolean windowsPlatform, boolean physicalWorkstation, String osType, String transporterVid, boolean hasClusterDisk, String getProxyTransporterVid) {
        this.osName = osName;
        this.osVersion = osVersion;
        this.memorySize = memorySize;
        this.lids = lids;
        this.windowsPlatform = windowsPlatform;
        this.physicalWorkstation = physicalWorkstation;
        this.osType = osType;
        this.transporterVid = transporterVid;
        this.hasClusterDisk = hasClusterDisk;
        this.getProxyTransporterVid = getProxyTransporterVid;
    }
}
