/*
 * Carries the address of a proxy transporter as a mutable bean whose Lombok setters return this,
 * so calls can be chained. It also carries the key and fingerprint that secure the link to that
 * transporter. Credential holds one of these to tell a plugin which transporter leads to a
 * machine.
 */
package com.company.product.api.plugin.features.transporter.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The transporter through which another transporter or agent is reached, with the key and
 * certificate fingerprint that secure the connection to it.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = {"key"})
@Accessors(chain = true)
public class TransporterHostProxyInfo {

    private String proxyHost;
    private Integer proxyPort;
    // The key array is stored as passed, not copied, and the Lombok toString leaves it out; the
    // fingerprint, uuid and ports are still printed.
    private byte[] key;
    private byte[] fingerprint;
    private String uuid;
    private boolean activeDirectConnect;
    private Integer internalPort;

    // Sets all seven fields at once; the other way to build one is the no-argument constructor
    // followed by chained setters.
    public TransporterHostProxyInfo(String proxyHost, Integer proxyPort, byte[] key, byte[] fingerprint, String uuid,
                                    boolean activeDirectConnect, Integer internalPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.key = key;
        this.fingerprint = fingerprint;
        this.uuid = uuid;
        this.activeDirectConnect = activeDirectConnect;
        this.internalPort = internalPort;
    }
}
