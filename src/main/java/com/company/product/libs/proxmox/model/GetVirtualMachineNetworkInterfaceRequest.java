/*
 * Chainable bean with both constructors; vmId is a boxed Long, so it stays null until it is set,
 * and the all-arguments order is node, then vmId.
 */
package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks the guest agent of one virtual machine for its network interfaces.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class GetVirtualMachineNetworkInterfaceRequest {

    private String node;

    private Long vmId;
}
