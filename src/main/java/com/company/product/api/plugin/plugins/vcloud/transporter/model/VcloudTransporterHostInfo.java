/*
 * Describes a transporter used by vCloud jobs. The constructor forwards every connection, port,
 * key and proxy argument to TransporterHostInfo and keeps only the VM managed object id and its
 * host. Both of those have chained setters, so they can be changed after construction.
 */
package com.company.product.api.plugin.plugins.vcloud.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A transporter of a vCloud job, with the VM it runs in (for hot-add) and the host of that VM.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VcloudTransporterHostInfo extends TransporterHostInfo {

    private String vmMorId;
    private HostInfo hostInfo;

    /**
     * vmMorId and hostInfo come second and third here and are not forwarded. Every other argument
     * reaches the superclass in the order received.
     */
    public VcloudTransporterHostInfo(String name, String vmMorId, HostInfo hostInfo,
                                     String host, Integer port, Integer dataPortRangeStart,
                                     Integer dataPortRangeEnd, Integer loadFactor,
                                     TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key,
                                     byte[] fingerprint, Boolean proxyTransporter, String publicIp,
                                     Integer publicPort, String uuid, boolean activeDirectConnect,
                                     Integer internalPort) {
        super(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, loggingLevel, key, fingerprint,
                proxyTransporter, publicIp, publicPort, uuid, activeDirectConnect, internalPort);
        this.vmMorId = vmMorId;
        this.hostInfo = hostInfo;
    }
}
