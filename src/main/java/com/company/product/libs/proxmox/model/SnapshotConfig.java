/*
 * Extends the VM configuration holder so the service's shared parsing fills memory, disks and
 * networks, and then the snapshot fields are set on top.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The configuration of a virtual machine as a snapshot keeps it
 * (/nodes/{node}/qemu/{vmid}/snapshot/{snapname}/config), with the snapshot's own time and
 * description.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class SnapshotConfig extends VirtualMachineConfig {

    /**
     * Taken from the requested snapshot name, not from the server's answer.
     */
    private String snapname;

    private Integer snaptime;

    private String description;

    private String parent;
}
