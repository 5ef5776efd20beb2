/*
 * Mutable request whose setters chain, so a call can be built as new ChangeVmPowerStateRequest(vm,
 * true).setInitiateOnly(true).
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Turns a virtual machine on or off. With initiateOnly, the hypervisor is only asked to change the
 * state and the change is not waited for; the progress listener, when set, follows the change.
 */
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class ChangeVmPowerStateRequest {

    private VirtualMachine virtualMachine;
    private boolean powerOn;
    private boolean initiateOnly;
    private ProgressListener progressListener;

    /**
     * Sets only the machine and direction: initiateOnly stays false, so the change is waited for,
     * and progressListener stays null.
     */
    public ChangeVmPowerStateRequest(VirtualMachine virtualMachine, boolean powerOn) {
        this.virtualMachine = virtualMachine;
        this.powerOn = powerOn;
    }

    /**
     * The state the machine is turned to: ON or OFF.
     */
    public VmSummaryProvider.POWER_STATE getTargetPowerState() {
        // powerOn true gives ON and false gives OFF; no other state can come out.
        return powerOn ? VmSummaryProvider.POWER_STATE.ON : VmSummaryProvider.POWER_STATE.OFF;
    }
}
