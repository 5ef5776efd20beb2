/*
 * Wraps a single VirtualMachineConfig, which stays null until it is set.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The configuration of the virtual machine asked for.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetVirtualMachineConfigResponse {

    private VirtualMachineConfig vmConfig;
}
