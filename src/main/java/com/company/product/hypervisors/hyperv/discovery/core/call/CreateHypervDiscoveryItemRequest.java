/*
 * Holds the input for creating a discovery item: its name, whether it is a host or a cluster, the
 * connection address, credentials, port, listener option and an optional proxy transporter
 * reference. Each setter returns the same instance, so calls can be chained. No field has a
 * default, so any value that is never set stays null.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;

public class CreateHypervDiscoveryItemRequest {

    private String name;
    /**
     * Either HOST or CLUSTER, taken from the enum defined on HypervDiscoveryItem.
     */
    private HypervDiscoveryItem.TYPE type;
    private String host;
    private String username;
    private String password;
    /**
     * Boxed, so a port that was never set is null rather than zero; the matching entity column is
     * declared not nullable.
     */
    private Integer port;
    /**
     * Boxed Boolean, so it has three states: true, false, or null when it was never set.
     */
    private Boolean skipHttpsListenerConfig;
    /**
     * Optional; null means no proxy transporter, which matches
     * HypervDiscoveryItem.hasProxyTransporter, since that method only tests for null.
     */
    private String proxyTransporterVid;

    public String getName() {
        return name;
    }

    public CreateHypervDiscoveryItemRequest setName(String name) {
        this.name = name;
        return this;
    }

    public HypervDiscoveryItem.TYPE getType() {
        return type;
    }

    public CreateHypervDiscoveryItemRequest setType(HypervDiscoveryItem.TYPE type) {
        this.type = type;
        return this;
    }

    public String getHost() {
        return host;
    }

    public CreateHypervDiscoveryItemRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public CreateHypervDiscoveryItemRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CreateHypervDiscoveryItemRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public CreateHypervDiscoveryItemRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public Boolean getSkipHttpsListenerConfig() {
        return skipHttpsListenerConfig;
    }

    public CreateHypervDiscoveryItemRequest setSkipHttpsListenerConfig(Boolean skipHttpsListenerConfig) {
        this.skipHttpsListenerConfig = skipHttpsListenerConfig;
        return this;
    }

    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    public CreateHypervDiscoveryItemRequest setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }
}
