/*
 * Chainable bean; maxmem and maxcpu are primitives and read 0 when unset, while cpu, mem and
 * uptime are boxed and read null.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A Proxmox VE node as /nodes lists it; maxmem is in bytes.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class Node {

    private String node;

    private String id;

    private String status;

    private long maxmem;

    private int maxcpu;

    private Double cpu;

    private Long mem;

    private Long uptime;

    private String sslFingerprint;
}
