/*
 * Holds the inputs for accounting one virtual machine: its configuration, the host it was found on
 * and the discovery item it belongs to. Lombok generates chained getters and setters.
 */
package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@NoArgsConstructor
@Accessors(chain = true)
public class AccountVirtualMachineRequest extends AsyncSupportedRequest {
    private VirtualMachineConfig vm;
    private ProxmoxHost host;
    private ProxmoxDiscoveryItem di;
    /**
     * The three-argument constructor leaves this false. Lombok names the accessors isReplica() and
     * setReplica(), and setReplica returns this for chaining.
     */
    private boolean isReplica;

    public AccountVirtualMachineRequest(VirtualMachineConfig vm, ProxmoxHost host, ProxmoxDiscoveryItem di) {
        this.vm = vm;
        this.host = host;
        this.di = di;
    }
}
