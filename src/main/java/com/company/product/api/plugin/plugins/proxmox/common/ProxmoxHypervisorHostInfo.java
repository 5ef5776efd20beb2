/*
 * Holds the connection data for a Proxmox VE node. The constructor hands the proxy transporter to
 * the superclass and keeps the SSH port, login, API host id and temporary file location here. The
 * constructor never sets transporterHostInfo, so it stays null until its chained setter is called.
 * toString leaves the password out while still printing the superclass fields.
 */
package com.company.product.api.plugin.plugins.proxmox.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A Proxmox VE node as the Proxmox plugin logs in to it: over its API and SSH, with the proxy
 * transporter that leads to it, and the transporter that runs on it when there is one.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true, exclude = "password")
public class ProxmoxHypervisorHostInfo extends HostInfo {

    private Integer sshPort;
    private String username;
    private String password;
    private String apiHostId;
    private String temporaryFileLocation;
    /**
     * Null right after construction, because only the setter assigns it; code that reads it must
     * allow for null.
     */
    private TransporterHostInfo transporterHostInfo;

    public ProxmoxHypervisorHostInfo(String name, String host, Integer port, Integer sshPort, String username,
                                     String password, TransporterHostInfo proxyHostInfo, String apiHostId,
                                     String temporaryFileLocation) {
        super(name, host, port, null, proxyHostInfo);
        this.sshPort = sshPort;
        this.username = username;
        this.password = password;
        this.apiHostId = apiHostId;
        this.temporaryFileLocation = temporaryFileLocation;
    }
}
