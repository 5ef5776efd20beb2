/*
 * Carries a transporter's connection settings, which the parent type holds, plus three Nutanix
 * values. The only constructor forwards the shared settings to the parent and stores the rest
 * here, and Lombok adds getters and chained setters for the three.
 */
package com.company.product.api.plugin.plugins.nutanix.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A transporter of a Nutanix job, with the VM it runs in and the cluster of that VM; the lock,
 * when set, is held by the plugin while it attaches disks to that VM.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NutanixTransporterHostInfo extends TransporterHostInfo {

    /**
     * vmUuid, hostInfo and lock are not checked, so any of them may be null. lock is stored as the
     * same Lock object the caller passed in.
     */
    private String vmUuid;
    private NutanixHypervisorHostInfo hostInfo;
    private Lock lock;

    /**
     * Parameter order differs from the parent's: vmUuid and hostInfo follow name, and lock sits
     * between fingerprint and proxyTransporter, so positional callers must follow this order.
     * There is no no-arg constructor, so every instance is built through here.
     */
    public NutanixTransporterHostInfo(String name, String vmUuid, NutanixHypervisorHostInfo hostInfo,
                                      String host, Integer port, Integer dataPortRangeStart,
                                      Integer dataPortRangeEnd, Integer loadFactor,
                                      TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key,
                                      byte[] fingerprint, Lock lock, Boolean proxyTransporter, String publicIp,
                                      Integer publicPort, String uuid, boolean activeDirectConnect,
                                      Integer internalPort) {
        // The parent receives every argument except vmUuid, hostInfo and lock, in its own
        // parameter order.
        super(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, loggingLevel, key, fingerprint,
                proxyTransporter, publicIp, publicPort, uuid, activeDirectConnect, internalPort);
        this.vmUuid = vmUuid;
        this.hostInfo = hostInfo;
        this.lock = lock;
    }
}
