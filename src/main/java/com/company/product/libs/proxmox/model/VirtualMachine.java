/*
 * Chained holder for one entry of a node's VM list; the service sets node from the request rather
 * than from the entry.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A QEMU virtual machine as /nodes/{node}/qemu lists it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class VirtualMachine {

    private Long vmId;

    private String name;

    private String status;

    private String node;

    /**
     * Null when the server leaves the key out.
     */
    private Integer template;
}
