/*
 * Describes one host and is passed in every SMB request, which opens its session from it through
 * SmbSession.open. Three constructors cover password login, password login through a proxy
 * transporter, and key login. The remaining fields are filled through chained setters.
 */
package com.company.product.services.deploy.smb.model;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A remote machine an agent is deployed to or runs on: its address, login, the agent's port,
 * key and fingerprint, and the proxy transporter that reaches it.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class HostInfo {

    private String host;
    private String username;
    private String password;
    private char[] privateKey;
    private Integer port;
    private Integer sshPort;
    private byte[] key;
    private byte[] fingerprint;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    public HostInfo(String host, String username, String password) {
        this.host = host;
        this.username = username;
        this.password = password;
    }

    /**
     * Same as the password constructor, plus the proxy info through which the host is reached.
     */
    public HostInfo(String host, String username, String password, TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this(host, username, password);
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    }

    /**
     * Key login: the password is passed to the delegated constructor, so getPassword still returns
     * it. The key array is stored as passed.
     */
    public HostInfo(String host, String username, char[] privateKey, String password) {
        this(host, username, password);
        this.privateKey = privateKey;
    }
}
