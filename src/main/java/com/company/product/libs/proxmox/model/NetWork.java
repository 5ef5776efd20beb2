/*
 * Chainable bean for one node interface, with a check that tells bridges apart from other
 * interface types.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A network interface of a node, as /nodes/{node}/network lists it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class NetWork {

    private String iFace;

    private String type;

    private String address;

    private String netmask;

    private String cidr;

    private String gateway;

    private Boolean active;

    /**
     * Linux bridges and Open vSwitch bridges are the networks that virtual machines attach to.
     */
    public boolean isBridge() {
        // Case is ignored, so "Bridge" and "ovsbridge" also match; a null type gives false, and
        // any other type, such as a bond, is not a bridge.
        return "bridge".equalsIgnoreCase(type) || "OVSBridge".equalsIgnoreCase(type);
    }
}
