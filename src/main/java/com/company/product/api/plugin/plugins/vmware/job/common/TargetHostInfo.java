/*
 * Describes the target of a job as hypervisor host details plus the target's type, identifier and
 * datacenter, with an optional lock. The constructor fills everything but the lock and passes the
 * connection fields to VmwareHypervisorHostInfo. The lock and any later changes come through
 * chained setters that return the object itself.
 */
package com.company.product.api.plugin.plugins.vmware.job.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Where a VMware job puts its VMs: an ESXi host or a cluster, named by its type and identifier,
 * with its datacenter and the host connection. A lock, when set, is held by the plugin while it
 * works on a free ESXi host.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class TargetHostInfo extends VmwareHypervisorHostInfo {

    private Constants.TYPE type;
    private String uuid;
    private String datacenterUuid;
    /**
     * The constructor does not set it, so it stays null until setLock is called.
     */
    private Lock lock;

    public TargetHostInfo(String name, String host, Integer port, String username, String password,
                          Constants.TYPE type, String uuid, String datacenterUuid, boolean freeEsx,
                          Integer sshPort, TransporterHostInfo proxyHostInfo) {
        // The superclass stores the connection details, freeEsx and the SSH port, and this class's
        // toString includes its output through callSuper.
        super(name, host, port, username, password, freeEsx, sshPort, proxyHostInfo);
        this.type = type;
        this.uuid = uuid;
        this.datacenterUuid = datacenterUuid;
    }
}
