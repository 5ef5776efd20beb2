/*
 * Holds the transporter VM, its discovery item and its HostInfo as final fields that are set once
 * in the constructor.
 */
package com.company.product.hypervisors.vcloud.job.run.action.dataCopy.call;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;

/**
 * The vCenter VM a transporter of a vCloud job runs in, the discovery item it was found through
 * and the connection to its vCenter. All three are null for a transporter that runs in none.
 */
public class ResolveTransporterVmResponse {

    /**
     * The field types are the generic hypervisor interfaces, so any VM implementation fits.
     */
    private final VirtualMachine virtualMachine;
    private final DiscoveryItem discoveryItem;
    private final HostInfo hostInfo;

    /**
     * Each argument may be null, and the getters return it unchanged.
     */
    public ResolveTransporterVmResponse(@N VirtualMachine virtualMachine, @N DiscoveryItem discoveryItem, @N HostInfo hostInfo) {
        this.virtualMachine = virtualMachine;
        this.discoveryItem = discoveryItem;
        this.hostInfo = hostInfo;
    }

    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }

    public DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }
}
