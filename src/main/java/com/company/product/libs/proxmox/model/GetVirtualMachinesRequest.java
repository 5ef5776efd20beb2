/*
 * Chainable bean with both constructors; full is a primitive, so it defaults to false, and the
 * all-arguments order is node, then full.
 */
package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks for the QEMU virtual machines of one node; full asks the server for the full status of each.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class GetVirtualMachinesRequest {

    private String node;

    private boolean full;
}
