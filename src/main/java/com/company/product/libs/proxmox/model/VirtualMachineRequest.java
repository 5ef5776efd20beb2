/*
 * Chained holder naming one VM for the power and destroy calls; the service URL-encodes both
 * strings into /nodes/{node}/qemu/{vmId}.
 */
package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Names one virtual machine: the node that holds it and its VM id.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class VirtualMachineRequest {

    private String node;

    /**
     * Kept as text and put into the path as given.
     */
    private String vmId;
}
