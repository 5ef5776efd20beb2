/*
 * Extends the shared differential-mode request with one boolean flag that tells whether the VM's
 * host is a free ESXi; the flag is read through isFreeEsx and set fluently.
 */
package com.company.product.hypervisors.shared.vmware;

import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

/**
 * The change tracking mode wanted for a VMware VM; a VM on a free ESXi host cannot use the
 * hypervisor's change tracking.
 */
public class VmwareGetDifferentialModeRequest extends AbstractGetDifferentialModeRequest {

    private boolean freeEsx;

    public boolean isFreeEsx() {
        return freeEsx;
    }

    public VmwareGetDifferentialModeRequest setFreeEsx(Boolean freeEsx) {
        // A null argument counts as false, so the primitive field never has to unbox null;
        // returning this lets the call chain.
        this.freeEsx = Boolean.TRUE.equals(freeEsx);
        return this;
    }

    @Override
    public String toString() {
        return "VmwareGetDifferentialModeRequest{freeEsx=" + freeEsx + "} " + super.toString();
    }
}
