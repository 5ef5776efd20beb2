/*
 * Chainable Lombok bean, in which each setter returns this so that values can be set in one
 * expression; version, nodes and quorate are boxed, so unset values stay null.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The cluster entry of /cluster/status: the cluster's id, name, type ("cluster"), config version, node count and quorum.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class Cluster {

    private String id;

    private String name;

    private String type;

    private Integer version;

    private Integer nodes;

    private Integer quorate;
}
