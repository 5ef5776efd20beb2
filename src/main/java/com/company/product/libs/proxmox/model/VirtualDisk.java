/*
 * Chained holder for one disk slot of a VM configuration, built by the service from the slot key
 * and its comma-separated value.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A disk of a virtual machine, read from its configuration: the bus slot (e.g. "scsi0") is the uuid, the volume (e.g. "local-lvm:vm-100-disk-0") is the name and storage, the size is in KiB.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class VirtualDisk {

    private String uuid;

    private String name;

    /**
     * Holds the whole volume id when it contains a colon, not only the storage part, and null
     * otherwise.
     */
    private String storage;

    /**
     * Null when the value has no size option or one that does not parse.
     */
    private Long size;

    private String media;

    private String format;
}
