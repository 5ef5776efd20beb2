/*
 * Adds login details, the free-ESXi flag and an SSH port to HostInfo. The constructor passes name,
 * host, port and the proxy transporter to HostInfo with null as the fourth argument, and keeps the
 * rest. toString prints the parent's fields but not password.
 */
package com.company.product.api.plugin.plugins.vmware.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A vCenter or ESXi host as the VMware plugin logs in to it; a free ESXi host is managed over SSH
 * on the given port.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true, exclude = "password")
public class VmwareHypervisorHostInfo extends HostInfo {

    private String username;
    private String password;
    private boolean freeEsx;
    /**
     * An Integer, so it may be null, while port goes to HostInfo.
     */
    private Integer sshPort;

    public VmwareHypervisorHostInfo(String name, String host, Integer port, String username, String password,
                                    boolean freeEsx, Integer sshPort, TransporterHostInfo proxyHostInfo) {
        super(name, host, port, null, proxyHostInfo);
        this.username = username;
        this.password = password;
        this.freeEsx = freeEsx;
        this.sshPort = sshPort;
    }
}
