/*
 * Bundles a collection of virtual machines to refresh with a stop listener. Lombok generates an
 * all-arguments constructor that takes them in field order, plus getters and chainable setters
 * that return this.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class RefreshVirtualMachinesRequest extends AbstractRequest {
    private Collection<VirtualMachine> virtualMachines;
    private StopListener stopListener;
}
