/*
 * Mutable request with chained setters, so options can be added after the one-argument
 * constructor.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.interfaces.SourceItem;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removes a virtual machine from its platform, or only from the inventory.
 */
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class DestroyVirtualMachineRequest {

    public enum DESTROY_TYPE {
        FULL,
        INVENTORY_ONLY
    }

    private SourceItem virtualMachine;
    /**
     * FULL unless changed, so a removal from the inventory only must be asked for with
     * setDestroyType(INVENTORY_ONLY).
     */
    private DESTROY_TYPE destroyType = DESTROY_TYPE.FULL;
    private boolean createVolatileObjectOnFailure;
    /**
     * Whether the call returns once the removal is asked for, without waiting for it to end.
     */
    private boolean async;

    /**
     * Leaves createVolatileObjectOnFailure and async false.
     */
    public DestroyVirtualMachineRequest(SourceItem virtualMachine) {
        this.virtualMachine = virtualMachine;
    }
}
