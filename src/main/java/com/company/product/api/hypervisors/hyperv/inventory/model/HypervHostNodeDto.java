/*
 * Inventory node for a Hyper-V host. Besides the common node fields it holds the version,
 * hwVersion, socket and memory figures, the transporter vid, a licensing identifier and the
 * rTCSupport flag. Extra details sit in a separate HypervHostExtendedNodeInfo, and nested objects
 * are attached through the chained setters after construction.
 */
package com.company.product.api.hypervisors.hyperv.inventory.model;

import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class HypervHostNodeDto extends HypervNodeDto {

    private ProxyTransporterNodeInfo proxyTransporterNodeInfo;

    private HypervHostExtendedNodeInfo extendedInfo;

    private String version;

    private Long hwVersion;

    /**
     * As a primitive boolean it defaults to false, and its Lombok getter starts with is instead of
     * get.
     */
    private boolean rTCSupport;

    private String licensedUnitIdentifier;

    private Integer socketCount;

    private String transporterVid;

    private Long memorySize;

    public HypervHostNodeDto() {
    }

    /**
     * Fills the seven scalar fields in parameter order; proxyTransporterNodeInfo and extendedInfo
     * stay null, so callers that need them must set them afterwards.
     */
    public HypervHostNodeDto(String version, Long hwVersion, boolean rTCSupport, String licensedUnitIdentifier, Integer socketCount, String transporterVid, Long memorySize) {
        this.version = version;
        this.hwVersion = hwVersion;
        this.rTCSupport = rTCSupport;
        this.licensedUnitIdentifier = licensedUnitIdentifier;
        this.socketCount = socketCount;
        this.transporterVid = transporterVid;
        this.memorySize = memorySize;
    }
}
