/*
 * Chained holder for one entry of a VM's snapshot list; the service fills each field from the JSON
 * key of the same name.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A snapshot of a virtual machine; snaptime is in epoch seconds (none for the "current" entry).
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class Snapshot {

    private String name;

    private String description;

    private Integer snaptime;

    private String parent;

    /**
     * Integer flag read from the entry; null when the server leaves it out.
     */
    private Integer vmstate;
}
