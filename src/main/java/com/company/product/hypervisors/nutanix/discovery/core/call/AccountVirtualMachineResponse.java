/*
 * Response wrapping one stored VirtualMachine; Lombok supplies getVm, a setVm that returns this,
 * and a no-argument constructor beside the one taking the VM.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@NoArgsConstructor
@Accessors(chain = true)
public class AccountVirtualMachineResponse {
    private VirtualMachine vm;

    public AccountVirtualMachineResponse(VirtualMachine vm) {
        this.vm = vm;
    }
}
