/*
 * Chainable bean with both constructors; without arguments node stays null until setNode is
 * called.
 */
package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks for the status of one node.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class GetNodeStatusRequest {

    private String node;
}
