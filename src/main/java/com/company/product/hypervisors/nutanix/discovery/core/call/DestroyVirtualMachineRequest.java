/*
 * Request pairing one VirtualMachine with a DESTROY_TYPE; it has only the no-argument constructor,
 * so both are set through the chained setters.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.request.VolatileObjectAwareRequest;

/**
 * Both setters return this so a request can be built in one chain, e.g. new
 * DestroyVirtualMachineRequest().setVirtualMachine(vm).setDestroyType(DESTROY_TYPE.PHYSICAL_ONLY).
 */
public class DestroyVirtualMachineRequest extends VolatileObjectAwareRequest {
    /**
     * Null until setVirtualMachine is called.
     */
    private VirtualMachine virtualMachine;

    /**
     * Three separate choices; BOTH is its own constant, not a mix of the other two.
     */
    public static enum DESTROY_TYPE {
        INVENTORY_ONLY,
        PHYSICAL_ONLY,
        BOTH
    }

    /**
     * BOTH applies unless setDestroyType is called.
     */
    private DESTROY_TYPE destroyType = DESTROY_TYPE.BOTH;

    public DESTROY_TYPE getDestroyType() {
        return destroyType;
    }

    /**
     * Any value is stored, null included, and it then replaces the BOTH default.
     */
    public DestroyVirtualMachineRequest setDestroyType(DESTROY_TYPE destroyType) {
        this.destroyType = destroyType;
        return this;
    }

    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }

    public DestroyVirtualMachineRequest setVirtualMachine(VirtualMachine virtualMachine) {
        this.virtualMachine = virtualMachine;
        return this;
    }

}
