/*
 * Holds the settings for one SSH connection. Host, port, target system and credentials are fixed
 * at construction. The proxy, retry count and wait time can be changed afterwards through chained
 * setters.
 */
package com.company.product.services.deploy.ssh.dto;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where and how to open an SSH connection: host, port, the system on the other side, the
 * credentials, how often to retry and how long to wait.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SshConnectionInfo {

    public enum TARGET_OS {
        UBUNTU,
        LINUX,
        WINDOWS
    }

    /** Connection attempts after the first one fails. */
    public static final int DEFAULT_RETRY_COUNT = 2;
    /** Milliseconds to wait for the connection and the key exchange. */
    public static final int DEFAULT_CONNECT_TIMEOUT = 30000;

    private final String host;
    private final int port;
    private final TARGET_OS targetOs;
    private final EntranceCredentials credentials;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    /**
     * With the default of 2, a connection is attempted at most three times.
     */
    private int retryCount = DEFAULT_RETRY_COUNT;
    /** Milliseconds to wait for the connection; 0 waits for ever. */
    private int readTimeout = DEFAULT_CONNECT_TIMEOUT;

    public SshConnectionInfo(String host, Integer port, TARGET_OS targetOs, EntranceCredentials credentials) {
        // Delegates with a null proxy.
        this(host, port, targetOs, credentials, null);
    }

    public SshConnectionInfo(String host, Integer port, TARGET_OS targetOs, EntranceCredentials credentials,
            TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.host = host;
        // A null port becomes 22, the standard SSH port.
        this.port = port == null ? 22 : port;
        this.targetOs = targetOs;
        this.credentials = credentials;
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    }
}
