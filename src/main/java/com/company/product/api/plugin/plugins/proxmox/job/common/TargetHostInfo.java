/*
 * Adds the node's type and version to the Proxmox node data. The constructor takes the parent's
 * values in a different order, with apiHostId after version and proxyHostInfo last, and reorders
 * them in the super call. Callers must follow this signature and not the parent's. Several
 * neighbouring parameters are Strings, so a swap would still compile.
 */
package com.company.product.api.plugin.plugins.proxmox.job.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Where a Proxmox job puts its VMs: a Proxmox VE node, with its version and connection.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class TargetHostInfo extends ProxmoxHypervisorHostInfo {

    private Constants.TYPE type;
    private String version;

    public TargetHostInfo(String name, String host, Integer port, Integer sshPort, String username,
                          String password, Constants.TYPE type, String version, String apiHostId,
                          String temporaryFileLocation, TransporterHostInfo proxyHostInfo) {
        super(name, host, port, sshPort, username, password, proxyHostInfo, apiHostId, temporaryFileLocation);
        this.type = type;
        this.version = version;
    }
}
