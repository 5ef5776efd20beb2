/*
 * Carries what a caller fills in to create a vCloud Director discovery item, as plain mutable
 * fields with no checks, so any null or out-of-range value reaches whoever reads the request;
 * UpdateVcloudDiscoveryItemRequest extends it with the item being edited.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import java.util.ArrayList;
import java.util.List;

/**
 * Input for creating a vCloud Director discovery item: its address, API port, credentials and the
 * vCenters of the director with the credentials the user gave for them. Every setter returns this
 * so calls can be chained.
 */
public class CreateVcloudDiscoveryItemRequest {

    private String name;
    private String host;
    private String username;
    private String password;
    /**
     * A boxed Integer, so an unset port stays null rather than zero.
     */
    private Integer port;
    /**
     * Starts as an empty list, so a request built without setVirtualCenters yields an empty list,
     * not null; passing null to the setter makes the getter return null.
     */
    private List<VirtualCenterDiscoveryItem> virtualCenters = new ArrayList<>();

    public String getName() {
        return name;
    }

    public CreateVcloudDiscoveryItemRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getHost() {
        return host;
    }

    public CreateVcloudDiscoveryItemRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public CreateVcloudDiscoveryItemRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CreateVcloudDiscoveryItemRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public CreateVcloudDiscoveryItemRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this request.
     */
    public List<VirtualCenterDiscoveryItem> getVirtualCenters() {
        return virtualCenters;
    }

    public CreateVcloudDiscoveryItemRequest setVirtualCenters(List<VirtualCenterDiscoveryItem> virtualCenters) {
        this.virtualCenters = virtualCenters;
        return this;
    }
}
