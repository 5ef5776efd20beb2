/*
 * The batch form of RefreshVirtualMachineRequest: a list of stored VMs sharing one StopListener.
 * Lombok generates the two-argument constructor and chained getters and setters, so either field
 * can be replaced after construction.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter @Setter @Accessors(chain=true)
@AllArgsConstructor
public class RefreshVirtualMachinesRequest extends AbstractRequest {
    private List<VirtualMachine> virtualMachines;
    private StopListener stopListener;
}
