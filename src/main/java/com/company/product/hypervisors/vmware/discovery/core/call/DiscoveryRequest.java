/*
 * Pairs one vSphere VM with the DiscoveryContext of its pass, so the step handling it can look up
 * the items already stored in that pass. Both references are final and set once.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.vmware.vim25.mo.VirtualMachine;

/**
 * One VM to discover, as vSphere reports it, in the context of the pass it belongs to.
 */
public class DiscoveryRequest {

    /**
     * The vim25 managed object, not the model class VirtualMachine that other requests carry.
     */
    private final VirtualMachine target;
    private final DiscoveryContext context;

    public DiscoveryRequest(VirtualMachine target, DiscoveryContext context) {
        this.target = target;
        this.context = context;
    }

    public VirtualMachine getTarget() {
        return target;
    }

    public DiscoveryContext getContext() {
        return context;
    }
}
