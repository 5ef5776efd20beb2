/*
 * Chained holder for one network card entry; the service splits the comma-separated value, taking
 * model and MAC from its first part and the rest from named options.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A network card of a virtual machine, read from its configuration: the name is its key (e.g. "net0"), the uuid the first part of its value (e.g. "virtio=BC:24:11:00:00:01").
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class VirtualNic {

    private String uuid;

    private String name;

    private String model;

    /**
     * Null when the first part has no '='; in the older model= form it comes from macaddr.
     */
    private String mac;

    private String bridge;

    private String firewall;

    private String rate;

    private String tag;
}
