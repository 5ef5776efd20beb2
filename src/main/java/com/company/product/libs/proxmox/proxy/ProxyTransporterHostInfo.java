/*
 * Immutable holder whose toString leaves out the key and fingerprint bytes. The service reads only
 * whether an instance is present: when it is not null, every request fails before anything is
 * sent.
 */
package com.company.product.libs.proxmox.proxy;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The proxy transporter through which the Proxmox VE server is reached: its address and port, the
 * key and fingerprint it is trusted by, its uuid, and whether it connects to the director itself
 * (active direct connect, on its internal port).
 */
@Getter
@AllArgsConstructor
@ToString(exclude = {"key", "fingerprint"})
public class ProxyTransporterHostInfo {

    private final String host;

    private final Integer port;

    private final byte[] key;

    private final byte[] fingerprint;

    private final String uuid;

    private final boolean activeDirectConnect;

    private final Integer internalPort;
}
