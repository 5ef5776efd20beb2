package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Turns a virtual machine on or off.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class ChangeVmPowerStateRequest {

    private VirtualMachine virtualMachine;
    private boolean powerOn;
}
