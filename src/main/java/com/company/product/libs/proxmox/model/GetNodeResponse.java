/*
 * Wraps a single Node, which stays null until it is set.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The node asked for by GetNodeRequest.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetNodeResponse {

    private Node node;
}
