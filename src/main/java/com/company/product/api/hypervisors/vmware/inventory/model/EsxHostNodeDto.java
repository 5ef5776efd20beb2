/*
 * Carries one ESXi host as an inventory node. On top of the inherited node data, it holds the
 * host's version, licensing, sizing and replication flags, plus optional extended and proxy
 * transporter details. Lombok generates getters, and setters that return this, so a caller can
 * fill the object in one chained expression after either constructor.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class EsxHostNodeDto extends VmwareNodeDto {

    private boolean canSupportRealtimeReplication;

    private boolean hasTransporterAppliance;

    private boolean hasJournalServiceOnTransporter;

    private EsxHostExtendedNodeInfo extendedInfo;

    private ProxyTransporterNodeInfo proxyTransporterNodeInfo;

    private String clusterVid;

    private String version;

    private String apiVersion;

    private Long hwVersion;

    private boolean freeEsx;

    private boolean standalone;

    private boolean managed;

    private Integer socketCount;

    private String powerState;

    private String licensedUnitIdentifier;

    private Long memorySize;

    private String morId;

    private int threadCount;

    public EsxHostNodeDto() {
    }

    /**
     * Sets only the version, sizing and state fields. The three replication flags stay false, and
     * extendedInfo, proxyTransporterNodeInfo and clusterVid stay null until their setters are
     * called.
     */
    public EsxHostNodeDto(String version, String apiVersion, Long hwVersion, boolean freeEsx, boolean standalone, boolean managed, Integer socketCount, String powerState, String licensedUnitIdentifier, Long memorySize, String morId, int threadCount) {
        this.version = version;
        this.apiVersion = apiVersion;
        this.hwVersion = hwVersion;
        this.freeEsx = freeEsx;
        this.standalone = standalone;
        this.managed = managed;
        this.socketCount = socketCount;
        this.powerState = powerState;
        this.licensedUnitIdentifier = licensedUnitIdentifier;
        this.memorySize = memorySize;
        this.morId = morId;
        this.threadCount = threadCount;
    }
}
