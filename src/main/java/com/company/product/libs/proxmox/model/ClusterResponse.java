/*
 * Wraps a single Cluster; the field may be unset, so read getCluster only after a null check.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The answer of /cluster/status. The cluster is null on a node that belongs to no cluster.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ClusterResponse {

    private Cluster cluster;
}
