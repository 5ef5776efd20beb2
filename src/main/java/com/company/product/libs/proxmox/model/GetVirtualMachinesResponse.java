/*
 * Holds one list of VirtualMachine entries, which stays null until set rather than starting empty.
 */
package com.company.product.libs.proxmox.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The QEMU virtual machines of one node.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetVirtualMachinesResponse {

    private List<VirtualMachine> virtualMachines;
}
