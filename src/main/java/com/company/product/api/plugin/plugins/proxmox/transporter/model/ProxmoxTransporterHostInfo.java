/*
 * A transporter description built through the superclass constructor that takes no username or
 * password, unlike the physical variant, with a Lock added. The lock is stored as given and may be
 * null. This class neither takes nor releases it.
 */
package com.company.product.api.plugin.plugins.proxmox.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A transporter of a Proxmox job; the lock, when set, is held by the plugin while it works through
 * the transporter.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxTransporterHostInfo extends TransporterHostInfo {

    /**
     * Whatever the constructor received, possibly null; the chained setter can replace it later.
     */
    private Lock lock;

    public ProxmoxTransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart,
                                      Integer dataPortRangeEnd, Integer loadFactor,
                                      TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key,
                                      byte[] fingerprint, Lock lock, Boolean proxyTransporter, String publicIp,
                                      Integer publicPort, String uuid, boolean activeDirectConnect,
                                      Integer internalPort) {
        super(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, loggingLevel, key, fingerprint,
                proxyTransporter, publicIp, publicPort, uuid, activeDirectConnect, internalPort);
        this.lock = lock;
    }
}
