/*
 * Holds one list of VirtualMachineConfig; it stays null until set, so a caller should tell that
 * apart from an empty list.
 */
package com.company.product.libs.proxmox.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The QEMU virtual machines of the whole cluster (/cluster/resources), each with the node that holds it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetClusterResourceVmsResponse {

    private List<VirtualMachineConfig> clusterVMs;
}
