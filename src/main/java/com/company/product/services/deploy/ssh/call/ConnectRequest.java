/*
 * Carries the connection info from which connectToSsh reads the host, port, timeout, retries and
 * credentials.
 */
package com.company.product.services.deploy.ssh.call;

import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;

import lombok.Getter;

/**
 * Asks to open an SSH connection.
 */
@Getter
public class ConnectRequest {

    private final SshConnectionInfo connectionInfo;

    public ConnectRequest(SshConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }
}
