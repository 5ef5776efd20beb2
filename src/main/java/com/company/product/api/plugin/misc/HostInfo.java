/*
 * Mutable endpoint description, Serializable through EndpointInfo. It is built empty or from five
 * values, and then adjusted with chained setters.
 */
package com.company.product.api.plugin.misc;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A host as a plugin reaches it: its name, address and port, whether the transporter resolves the
 * name itself, and the proxy transporter that leads to it.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class HostInfo implements EndpointInfo {

    private String name;
    private String host;
    private Integer port;
    /**
     * Boxed Boolean, so null means not set, as opposed to true or false.
     */
    private Boolean useRemoteHostnameResolution;
    private TransporterHostInfo proxyHostInfo;
    /**
     * The five-argument constructor does not set this; it starts false and only the setter changes
     * it.
     */
    private boolean proxyTransporter;

    public HostInfo() {
    }

    public HostInfo(String name, String host, Integer port, Boolean useRemoteHostnameResolution,
                    TransporterHostInfo proxyHostInfo) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.useRemoteHostnameResolution = useRemoteHostnameResolution;
        this.proxyHostInfo = proxyHostInfo;
    }
}
