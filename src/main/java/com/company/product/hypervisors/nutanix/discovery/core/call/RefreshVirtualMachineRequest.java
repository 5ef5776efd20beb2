/*
 * Request pairing one VirtualMachine with a StopListener, both passed to the only constructor.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

/**
 * Both references are set only in the constructor and kept as given; neither has a setter.
 */
public class RefreshVirtualMachineRequest extends AbstractRequest {
    private VirtualMachine virtualMachine;
    private StopListener stopListener;

    public RefreshVirtualMachineRequest(VirtualMachine virtualMachine, StopListener stopListener) {
        this.virtualMachine = virtualMachine;
        this.stopListener = stopListener;
    }

    /**
     * Returns the same listener object the creator passed in, so the creator and the handler share
     * it.
     */
    public StopListener getStopListener() {
        return stopListener;
    }

    /**
     * The VM reference is returned as stored, not copied.
     */
    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }
}
