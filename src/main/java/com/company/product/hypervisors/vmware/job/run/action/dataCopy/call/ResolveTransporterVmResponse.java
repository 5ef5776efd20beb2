/*
 * Holds the outcome of resolving where a transporter runs as three values fixed at construction.
 * Every field is final and has no setter, and nothing here looks anything up, so callers can only
 * read the values back through the getters.
 */
package com.company.product.hypervisors.vmware.job.run.action.dataCopy.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;

/**
 * The VM a transporter runs in, when it runs in one of the job's vSphere inventory, and the
 * discovery item and connection of that VM. All three are null for a transporter outside it.
 */
public class ResolveTransporterVmResponse {

    private final VirtualMachine virtualMachine;
    private final VmwareDiscoveryItem discoveryItem;
    private final VmwareHypervisorHostInfo hostInfo;

    /**
     * Stores the arguments as given with no checks, so only the callers keep the all-null rule; a
     * VM paired with a null host info is accepted here.
     */
    public ResolveTransporterVmResponse(VirtualMachine virtualMachine, VmwareDiscoveryItem discoveryItem,
            VmwareHypervisorHostInfo hostInfo) {
        this.virtualMachine = virtualMachine;
        this.discoveryItem = discoveryItem;
        this.hostInfo = hostInfo;
    }

    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }

    public VmwareDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public VmwareHypervisorHostInfo getHostInfo() {
        return hostInfo;
    }
}
