/*
 * Holds one list of Node entries, which stays null until set rather than starting empty.
 */
package com.company.product.libs.proxmox.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * All nodes that the server (or its cluster) knows.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetNodesResponse {

    private List<Node> nodes;
}
