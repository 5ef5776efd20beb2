/*
 * Chained holder for one storage entry; the service turns the server's 0/1 flags into these
 * booleans.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A storage as one node sees it (/nodes/{node}/storage); total and avail are in bytes.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class Storage {

    private String storage;

    private String type;

    private String content;

    private boolean enabled;

    private boolean shared;

    private boolean active;

    /**
     * Kept as the server's text, as are used and avail; nothing parses them into numbers.
     */
    private String total;

    private String used;

    private String avail;
}
